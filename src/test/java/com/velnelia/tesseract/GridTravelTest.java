/*
 * G2, G3, G5: moving between grid nodes and the grid's rules, through the player tick and the
 * game-bus events GridTravel.register adds.
 */
package com.velnelia.tesseract;

import static com.velnelia.tesseract.GridPlayers.GRID;
import static com.velnelia.tesseract.GridPlayers.START;
import static com.velnelia.tesseract.GridPlayers.step;
import static org.junit.jupiter.api.Assertions.*;

import com.velnelia.entity.GridEncounterMob;
import com.velnelia.registry.ChronoEntityTypeRegistry;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GridTravelTest {
    /**
     * Set by the tests that log a player in; the onlyAdmittedMobs test leaves it null.
     */
    private ServerPlayer player;

    @AfterEach
    void leave() {
        if (player != null) GridPlayers.leave(player);
    }

    private static boolean cancelled(Event event) {
        // The cast throws a ClassCastException for an event that cannot be cancelled, so only
        // cancellable events may be passed.
        return ((ICancellableEvent) NeoForge.EVENT_BUS.post(event)).isCanceled();
    }

    private static boolean breathes(ServerPlayer player) {
        // The event starts with breathing allowed; false means a grid listener turned it off at
        // the player's place.
        return NeoForge.EVENT_BUS.post(new LivingBreatheEvent(player, true, 1, 4)).canBreathe();
    }

    @Test
    void theBridgeLeadsToTheNextNodeAndOtherWaysAreRescuedOrFallen() {
        player = GridPlayers.inGrid("Bridgewalker");
        assertTrue(breathes(player), "inside a node");
        // Half-block steps, each followed by a tick, go east out of the home room along z 8.5 and
        // onto the bridge at x 30.5.
        for (double x = 8.5; x <= 30.5; x += 0.5) step(player, x, 57, 8.5);
        assertFalse(breathes(player), "outside the nodes");
        // Carrying on to x 72.5 reaches the node centred at x 72, which becomes the remembered
        // node.
        for (double x = 31; x <= 72.5; x += 0.5) step(player, x, 57, 8.5);
        assertEquals(new BlockPos(72, 64, 8), GridPlayers.node(player));
        assertEquals(1, player.getPersistentData().getInt(GridTravel.LAYER), "epoch of the new node");
        // A jump to a node with no bridge walked is undone.
        step(player, 8.5, 57, 12.5);
        assertEquals(new BlockPos(72, 64, 8), GridSpace.center(player.blockPosition()));
        // Dropping off the bridge lands in the first node below the nearer end, and hurts.
        for (double x = 72.5; x >= 50; x -= 0.5) step(player, x, 57, 8.5);
        // y 50 is under the bridge deck at y 56, so this step counts as falling off it. The
        // landing node, (72, 0, 8), is one period of 64 below.
        step(player, 50, 50, 8.5);
        assertEquals(new BlockPos(72, 0, 8), GridPlayers.node(player));
        assertEquals(new BlockPos(72, 0, 8), GridSpace.center(player.blockPosition()));
        // With a 20 maximum, 30% is 6, leaving 14.
        assertEquals(14.0F, player.getHealth(), 1e-4, "30% of max health");
        assertTrue(player.hasEffect(MobEffects.CONFUSION), "time paradox");
        assertTrue(NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 12, 1)).isCanceled(), "no vanilla fall damage");
    }

    @Test
    void glassPanelsHoldUntilBrokenThrough() {
        player = GridPlayers.inGrid("Breaker");
        // The glass panel in the home room's north wall, at z 0, is cleared so the player can pass
        // through it.
        BlockPos panel = new BlockPos(8, 57, 0);
        GRID.setBlockAndUpdate(panel, Blocks.AIR.defaultBlockState());
        try {
            // The last step, z -0.8, crosses z 0 into the next node north, centred 64 blocks away
            // at z -56.
            for (double z : new double[] {2.5, 1.5, -0.8}) step(player, 8.5, 57, z);
            assertEquals(new BlockPos(8, 64, -56), GridPlayers.node(player), "one node north");
        } finally {
            // The panel is put back even if the assertion fails, since the other tests rely on
            // intact walls.
            GRID.setBlockAndUpdate(panel, GridBlocks.GLASS.get().defaultBlockState());
        }
        step(player, 8.5, 57, -55.5);
        // z -64.8 crosses the new node's north wall at z -64, whose panels are intact, so the move
        // is undone to the last position.
        step(player, 8.5, 57, -64.8);
        assertEquals(-55.5, player.getZ(), 1e-6, "an intact panel puts the body back where it was");
    }

    @Test
    void theHomeWindowSamplesTheNodeEastAndSyncsItToTheClient() {
        player = GridPlayers.inGrid("Watcher");
        FutureWindow window = (FutureWindow) GRID.getBlockEntity(new BlockPos(8, 64, 8));
        START.tick(21);
        assertTrue(window.display().contains(new FutureWindow.Sample(new BlockPos(-8, -8, -8),
                GridBlocks.FRAME.get().defaultBlockState())), "the east node's floor corner");
        // A fresh block entity built from the same position and state and fed only the update tag
        // checks that the display survives the round trip to the client.
        FutureWindow client = new FutureWindow(window.getBlockPos(), window.getBlockState());
        client.loadAdditional(window.getUpdateTag(GRID.registryAccess()), GRID.registryAccess());
        assertEquals(window.display(), client.display(), "block-entity update tag");
    }

    @Test
    void onlyAdmittedMobsJoinAndTheyRippleTheGlassUnderThem() {
        // The room is centred at z 1288 = 8 + 64 × 20. under is its floor block four blocks south
        // of the centre.
        BlockPos room = new BlockPos(8, 64, 1288), under = new BlockPos(8, 56, 1292);
        // The chunk is loaded first so the mobs are added to a generated room.
        GRID.getChunk(room);
        var zombie = ChronoEntityTypeRegistry.PHASING_ZOMBIE.get().create(GRID);
        // Placed on the floor face, standing right above under.
        zombie.placeOnGridFace(room, Direction.DOWN, new Vec3(8.5, 57, 1292.5));
        assertTrue(GRID.addFreshEntity(zombie), "a phasing mob inside a room");
        var between = ChronoEntityTypeRegistry.PHASING_ZOMBIE.get().create(GRID);
        // The room spans z 1280 to 1296, so z 1320 lies in the gap before the next room.
        between.setPos(8.5, 57, 1320.5);
        assertFalse(GRID.addFreshEntity(between), "a phasing mob between rooms");
        var rift = ChronoEntityTypeRegistry.RIFT_MAKER.get().create(GRID);
        // This position is inside the room; only the mob type is refused.
        rift.setPos(9.5, 57, 1286.5);
        assertFalse(GRID.addFreshEntity(rift), "an unlisted mob");
        GridEncounterMob saved = ChronoEntityTypeRegistry.BRASS_SENTINEL.get().create(GRID);
        saved.setPos(12.5, 57, 1286.5);
        // A join flagged as loaded from disk passes for an encounter mob even though it is never
        // added as a fresh entity.
        assertFalse(cancelled(new EntityJoinLevelEvent(saved, GRID, true)), "an encounter mob loaded from disk");
        try {
            // The zombie is set on the ground again before each tick, so each of the four ticks
            // counts it as standing on the glass.
            for (int i = 0; i < 4; i++) {
                zombie.setOnGround(true);
                START.tick(1);
            }
            // After four ticks the lit glass reaches two blocks east of the feet, but not three.
            assertTrue(GRID.getBlockState(under.east(2)).getValue(ChronoGlass.LIT));
            assertFalse(GRID.getBlockState(under.east(3)).getValue(ChronoGlass.LIT));
        } finally {
            // The zombie is discarded in finally because this test has no player whose leave would
            // clear it.
            zombie.discard();
        }
    }

    @Test
    void aWoundedPlayerQueuedByAnEndermanLandsInANeighbourNode() {
        player = GridPlayers.inGrid("Displaced");
        // The first request comes at full health and must leave the player in HOME.
        GridTravel.queueEndermanDisplacement(player);
        START.tick(1);
        assertEquals(GridSpace.HOME, GridPlayers.node(player), "healthy players stay");
        // Half of the 20 maximum, which makes the player wounded.
        player.setHealth(10);
        GridTravel.queueEndermanDisplacement(player);
        START.tick(1);
        // Node centres lie on a 64-block lattice, and a distance of exactly 64 is possible only
        // for a step of one node along a single axis.
        assertEquals(64.0, Math.sqrt(GridPlayers.node(player).distSqr(GridSpace.HOME)), 1e-9);
        assertEquals(GridPlayers.node(player), GridSpace.center(player.blockPosition()));
    }

    @Test
    void gridPlayersCannotTeleportPearlMountFlyOrCastMovement() {
        player = GridPlayers.inGrid("Bound");
        // Teleports, teleport spells and pearl throws are cancelled for a survival player in the
        // grid, while a fireball cast still goes through.
        assertTrue(cancelled(new EntityTeleportEvent(player, 300, 60, 300)));
        assertTrue(cancelled(new SpellPreCastEvent(player, "irons_spellbooks:teleport", 1, null, null)));
        assertFalse(cancelled(new SpellPreCastEvent(player, "irons_spellbooks:fireball", 1, null, null)));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
        assertTrue(cancelled(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
        assertFalse(player.startRiding(ChronoEntityTypeRegistry.PHASING_ZOMBIE.get().create(GRID)));
        // Flying is switched off on the next player tick.
        player.getAbilities().flying = true;
        START.tick(1);
        assertFalse(player.getAbilities().flying);
        // The mod's own move passes, and the exemption ends with it.
        assertTrue(GridLimits.transfer(player, GRID, new Vec3(8.5, 57, 14.5), 0, 0));
        assertEquals(14.5, player.getZ());
        assertTrue(GridLimits.blocksTeleport(player));
        // Creative mode lifts the teleport ban even inside the grid.
        player.setGameMode(GameType.CREATIVE);
        assertFalse(cancelled(new EntityTeleportEvent(player, 300, 60, 300)), "creative");
        // Back in the overworld in survival mode, neither the teleport ban nor the fall-damage
        // cancel applies.
        GridLimits.transfer(player, START.server.overworld(), new Vec3(0.5, 100, 0.5), 0, 0);
        player.setGameMode(GameType.SURVIVAL);
        assertFalse(cancelled(new EntityTeleportEvent(player, 300, 60, 300)), "outside the grid");
        assertFalse(NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 12, 1)).isCanceled());
    }
}
