/*
 * C1: payloads sent to the local player reach ChronoClientPayloads through the registered handlers
 * and update the client's state — phase steps 3–11, block tints, rapier trails, branch portal and
 * grid portal views, and the echo particle scope that colours the particles added inside it.
 */
package com.velnelia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.velnelia.StandInStart;
import com.velnelia.entity.PhasingZombie;
import com.velnelia.item.EpochPalette;
import com.velnelia.network.ChronalBlockTintPayload;
import com.velnelia.network.EpochParticleScopePayload;
import com.velnelia.network.GridHorizonPayload;
import com.velnelia.network.GridPortalPayload;
import com.velnelia.network.PhaseStepPayload;
import com.velnelia.network.RapierTrailPayload;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.tesseract.GridPlayers;
import com.velnelia.tesseract.GridSpace;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Sends each mod payload to the shared server player with PacketDistributor, then reads the
 * client-side state classes directly, so every check covers the handler path from send to the
 * state on the shared client. A PhasingZombie added to the client level is the subject of the
 * phase steps. forget sends codes 3 and 4 with zero ticks, drops the subject's echo mark, closes
 * any particle scope and discards the zombie, so one test's marks do not reach another. Helpers
 * wrap sending, phase steps, the field-of-view event and the colouring of a newly added particle.
 */
class ClientPayloadsTest {
    private final StandInStart start = StandInStart.shared();
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * The client's level, so the subject exists only on the client side.
     */
    private final ClientLevel level = minecraft.level;
    /** A mob the client knows about, the subject of the phase steps. */
    private final PhasingZombie subject = ChronoEntityTypeRegistry.PHASING_ZOMBIE.get().create(level);

    {
        // An instance initializer runs for each test instance, so every test gets a fresh zombie
        // that forget discards.
        subject.setPos(0.5, 80, 0.5);
        level.addEntity(subject);
    }

    @AfterEach
    void forget() {
        // Codes 3 and 4 are re-sent with zero ticks so a box or cage set by a test does not carry
        // over.
        send(new PhaseStepPayload(subject.getId(), 3, 0, List.of()));
        send(new PhaseStepPayload(subject.getId(), 4, 0, List.of()));
        EpochBookClient.forget(subject);
        // Scope id 0 closes the scope; the particle test shows particles keep their own colour
        // afterwards.
        send(new EpochParticleScopePayload(0));
        subject.discard();
    }

    private void send(CustomPacketPayload payload) {
        // Addressed to start.player; the registered handlers apply it to the local client.
        PacketDistributor.sendToPlayer(start.player, payload);
    }

    private void step(int code, int ticks, List<Vec3> points) {
        send(new PhaseStepPayload(subject.getId(), code, ticks, points));
    }

    private double fov() {
        // Posts ComputeFov with a base of 70 through the event bus and returns the value the
        // handlers leave, which phase shifts scale.
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(minecraft.gameRenderer, new Camera(), 0.0, 70.0, true)).getFOV();
    }

    @Test
    void phaseStepsSetTheBoxCageShiftSpellDeathAndBookMark() {
        // Boxed for 40 ticks; the next test shows that such a box lapses.
        step(3, 40, List.of());
        assertTrue(TemporalStasisClientState.isBoxed(subject.getId()), "3 boxes the entity");
        step(4, 40, List.of());
        assertTrue(SchrodingerCageRendering.isCaging(subject.getId()), "4 cages it");

        step(5, 0, List.of());
        // Code 5 scales the base 70 by 0.81, giving 56.7.
        assertEquals(70.0 * 0.81, fov(), 1e-6, "5 shifts forward: the view narrows");
        step(6, 0, List.of());
        // 6 after 5 yields 70 times 1.12, 78.4, not 56.7 times 1.12, about 63.5, so each shift
        // replaces the last instead of stacking.
        assertEquals(70.0 * 1.12, fov(), 1e-6, "6 shifts back: the view widens");

        PoseStack pose = new PoseStack();
        // Before code 7, render returns false, so the normal model is drawn.
        assertFalse(SpellDeathRendering.render(subject, 0F, pose, minecraft.renderBuffers().bufferSource(), buffers -> { }));
        // Code 7 runs for 18 ticks with two points: the subject's position and the vector (1, 0,
        // 0).
        step(7, 18, List.of(subject.position(), new Vec3(1, 0, 0)));
        assertTrue(SpellDeathRendering.render(subject, 0F, pose, minecraft.renderBuffers().bufferSource(), buffers -> { }),
                "7 plays a spell death in place of the normal model");

        step(10, 0, List.of());
        assertEquals(EpochPalette.GOLD, EpochBookClient.palette(subject), "10 marks a gold echo");
        step(11, 0, List.of());
        assertEquals(EpochPalette.BLUE, EpochBookClient.palette(subject), "11 marks a blue echo");
        // The scope palette is separate from the subject's mark: opening a gold scope reports gold
        // although the subject was last marked blue.
        send(new EpochParticleScopePayload(EpochPalette.GOLD.id()));
        assertEquals(EpochPalette.GOLD, EpochBookClient.particlePacketPalette(), "the particles that follow are gold");
    }

    @Test
    void aBoxOnThePlayerReachesTheClientsCopyAndLapsesOnTheClientClock() {
        // The id is the server player's; the handler must resolve it to minecraft.player, whose id
        // is read separately, so the check uses local.
        send(new PhaseStepPayload(start.player.getId(), 3, 40, List.of()));
        int local = minecraft.player.getId();
        assertTrue(TemporalStasisClientState.isBoxed(local), "code 3 about the player boxes the client's copy of it");
        // start.tick advances the client clock the box is measured on.
        start.tick(51);
        assertFalse(TemporalStasisClientState.isBoxed(local), "the box (40 ticks and its linger) lapses as the client's clock runs");
    }

    /**
     * The colour of a particle as the client adds it: ParticleEngine.add hands it to
     * EpochBookClient.colorParticle through EpochParticleColorMixin (mixins are not applied here).
     */
    private float[] addedParticleColor() {
        // A local subclass can read Particle's protected rCol, gCol and bCol fields.
        class Mote extends Particle {
            Mote() {
                super(minecraft.level, 0.5, 80, 0.5, 0, 0, 0, 20);
            }

            float[] color() {
                return new float[] {rCol, gCol, bCol};
            }
        }
        Mote mote = new Mote();
        // colorParticle is called directly, the step the particle engine's add performs for each
        // new particle.
        EpochBookClient.colorParticle(mote);
        return mote.color();
    }

    @Test
    void particlesInsideAnEchoParticlePacketTakeItsPalette() {
        send(new EpochParticleScopePayload(EpochPalette.GOLD.id()));
        // Within a scope, a new particle takes that palette's red, green and blue.
        assertArrayEquals(new float[] {EpochPalette.GOLD.red(), EpochPalette.GOLD.green(), EpochPalette.GOLD.blue()}, addedParticleColor());
        send(new EpochParticleScopePayload(EpochPalette.BLUE.id()));
        assertArrayEquals(new float[] {EpochPalette.BLUE.red(), EpochPalette.BLUE.green(), EpochPalette.BLUE.blue()}, addedParticleColor());
        send(new EpochParticleScopePayload(0));
        assertArrayEquals(new float[] {1F, 1F, 1F}, addedParticleColor(), "after the closing scope a particle keeps its own colour");
    }

    @Test
    void blockTintsApplyToTheShownDimensionOnly() {
        BlockPos pos = new BlockPos(-3000, 70, -3000);
        long chunk = ChunkPos.asLong(pos);
        ResourceLocation here = level.dimension().location();
        // The first payload names the grid dimension, not the one the client level shows; the
        // second names the client's own dimension.
        send(new ChronalBlockTintPayload(GridSpace.DIMENSION.location(), chunk,
                List.of(new ChronalBlockTintPayload.Mark(pos.asLong(), (byte) EpochPalette.BLUE.id()))));
        assertNull(ChronalBlockColors.tint(level, pos), "another dimension's marks are dropped");
        send(new ChronalBlockTintPayload(here, chunk, List.of(new ChronalBlockTintPayload.Mark(pos.asLong(), (byte) EpochPalette.GOLD.id()))));
        assertEquals(EpochPalette.GOLD, ChronalBlockColors.tint(level, pos));
        send(new ChronalBlockTintPayload(here, chunk, List.of(new ChronalBlockTintPayload.Mark(pos.asLong(), (byte) 0))));
        assertNull(ChronalBlockColors.tint(level, pos), "tint 0 clears the mark");
    }

    @Test
    void rapierSwingsOfOthersDriveTheLungeButTheLocalSwingIsNotDrawnTwice() {
        Vec3 at = subject.position();
        // A SWING from an entity other than the local player drives its lunge, which reads 0.38 at
        // partial tick 0.
        send(new RapierTrailPayload(subject.getId(), at, at.add(2, 0, 0), new Vec3(0, 1, 0), RapierTrailPayload.Kind.SWING));
        assertEquals(0.38F, RapierEffects.lunge(subject, 0F), 1e-4);
        int self = minecraft.player.getId();
        float before = RapierEffects.lunge(minecraft.player, 0F);
        // The same payload carrying the local player's id leaves its lunge unchanged.
        send(new RapierTrailPayload(self, at, at.add(2, 0, 0), new Vec3(0, 1, 0), RapierTrailPayload.Kind.SWING));
        assertEquals(before, RapierEffects.lunge(minecraft.player, 0F), "the local player's swing was already predicted");
    }

    @Test
    void gridPortalViewAndHorizonNeedTheClientInTheGrid() {
        BlockPos node = new BlockPos(5640, -64, -3064);
        BlockPos root = new BlockPos(1224, -64, 8);
        // Both positions of the view point at node; every array is empty.
        GridPortalPayload view = new GridPortalPayload(node, node, 1, 2, 0, 0, 0,
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]);
        send(view);
        send(new GridHorizonPayload(node, root));
        assertNull(GridPortalRendering.horizonRoom(), "dropped outside the grid");

        Vec3 was = minecraft.player.position();
        // sharedInGrid puts the shared client in the grid and returns a Runnable that undoes it;
        // the finally block runs it and restores the position even when an assertion fails.
        Runnable back = GridPlayers.sharedInGrid();
        try {
            minecraft.player.setPos(Vec3.atCenterOf(node));
            // Both payloads are sent again, since the earlier ones were dropped while the client
            // was outside the grid.
            send(view);
            send(new GridHorizonPayload(node, root));
            assertEquals(node, GridPortalRendering.horizonRoom(), "the horizon of the room the player stands in");
            // Twelve blocks east of the node's centre is outside that room, so horizonRoom reads
            // null with no new payload.
            minecraft.player.setPos(Vec3.atCenterOf(node).add(12, 0, 0));
            assertNull(GridPortalRendering.horizonRoom(), "only while inside that room");
        } finally {
            back.run();
            minecraft.player.setPos(was);
        }
    }
}
