/*
 * I11 Effects: Temporal Stasis and the Amber/Cyan imprints set a player's time rate, the Blue
 * Shift marker carries a rush, and the Oracle's seals penalise players in a Tachyon arena.
 */
package com.velnelia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.velnelia.LoadingTest;
import com.velnelia.effect.ForthcomingSeals;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.temporal.TemporalDilationPlayerMovement;
import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.tesseract.ForthcomingArena;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.GridSpace;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class ChronoEffectsTest {
    /**
     * Every test in this class runs in the overworld of ItemHost's shared server, each at its own
     * coordinates.
     */
    private final ServerLevel level = ItemHost.START.server.overworld();

    /**
     * Clears all three rate effects, adds only the one passed in for 200 ticks at the given
     * amplifier, lets one tick pass, then reads the player's slow factor. Passing null leaves no
     * rate effect active, which yields the normal rate.
     */
    private static double rateUnder(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        player.removeEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS);
        player.removeEffect(ChronoMobEffectRegistry.AMBER_IMPRINT);
        player.removeEffect(ChronoMobEffectRegistry.CYAN_IMPRINT);
        if (effect != null) player.addEffect(new MobEffectInstance(effect, 200, amplifier));
        // One tick lets the new effect take hold before slowFactor is read.
        ItemHost.START.tick(1);
        return TemporalDilationPlayerMovement.slowFactor(player);
    }

    @Test
    void stasisAndImprintsSetAPlayersTimeRate() {
        ServerPlayer player = ItemHost.join("Imprinted", level, new Vec3(41_400, 90, 41_000), ItemStack.EMPTY);
        try {
            // Stasis stops the player's time entirely, giving a rate of 0.
            assertEquals(0.0, rateUnder(player, ChronoMobEffectRegistry.TEMPORAL_STASIS, 0), 1e-9);
            // Stasis also brings jump strength to 0.
            assertEquals(0.0, player.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9, "a stopped player cannot jump");
            // Amber slows time: 0.4 at amplifier 0 and 0.22 at amplifier 1. Cyan, below, speeds it
            // up: 1.35 and 1.7.
            assertEquals(0.4, rateUnder(player, ChronoMobEffectRegistry.AMBER_IMPRINT, 0), 1e-9);
            assertEquals(0.22, rateUnder(player, ChronoMobEffectRegistry.AMBER_IMPRINT, 1), 1e-9);
            assertEquals(1.35, rateUnder(player, ChronoMobEffectRegistry.CYAN_IMPRINT, 0), 1e-9);
            assertEquals(1.7, rateUnder(player, ChronoMobEffectRegistry.CYAN_IMPRINT, 1), 1e-9);
            // Cyan at amplifier 1 is still active from the last rateUnder call, so adding amber
            // here leaves both effects on at once. The rate that results is amber's 0.4.
            player.addEffect(new MobEffectInstance(ChronoMobEffectRegistry.AMBER_IMPRINT, 200));
            ItemHost.START.tick(1);
            assertEquals(0.4, TemporalDilationPlayerMovement.slowFactor(player), 1e-9, "amber wins over cyan");
            // rateUnder with null strips both imprints and adds nothing, so the rate returns to
            // 1.0.
            assertEquals(1.0, rateUnder(player, null, 0), 1e-9, "back to normal once they wear off");
        } finally {
            ItemHost.leave(player);
        }
    }

    @Test
    void blueShiftMarkerCarriesTheRush() {
        // A Chronomaly with its AI off acts as the caster, so the rush is the only thing that
        // moves it.
        ChronomalyEntity caster = new ChronomalyEntity(ChronoEntityTypeRegistry.CHRONOMALY.get(), level);
        caster.setPos(new Vec3(41_400.5, 90, 41_010.5));
        caster.setNoAi(true);
        level.addFreshEntity(caster);
        ServerPlayer stray = ItemHost.join("StrayMarker", level, new Vec3(41_404, 90, 41_010), ItemStack.EMPTY);
        try {
            // Starting the rush is expected to give the caster the BLUE_SHIFT effect and to make
            // BlueShift.active true, both at once.
            BlueShift.start(level, caster, 40, 4f, level.damageSources().generic());
            assertTrue(caster.hasEffect(ChronoMobEffectRegistry.BLUE_SHIFT) && BlueShift.active(caster));
            // The effect is removed by hand, then one tick passes. The rush must end and the
            // caster's noPhysics must be false again.
            caster.removeEffect(ChronoMobEffectRegistry.BLUE_SHIFT);
            ItemHost.START.tick(1);
            assertFalse(BlueShift.active(caster), "losing the marker ends the rush");
            assertFalse(caster.noPhysics);

            // A marker without a rush (after a restart) is stripped when its player logs in.
            stray.addEffect(new MobEffectInstance(ChronoMobEffectRegistry.BLUE_SHIFT, 40));
            // The login event is posted directly for a player who has the marker but never had a
            // rush started. The handler is expected to strip the marker.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(stray));
            assertFalse(stray.hasEffect(ChronoMobEffectRegistry.BLUE_SHIFT));
        } finally {
            caster.discard();
            ItemHost.leave(stray);
        }
    }

    @Test
    void oracleSealsPenalisePlayersInItsArena() throws CommandSyntaxException {
        // The boss and the player are placed in the Tachyon arena's dimension, while the arena
        // site is located in the grid dimension.
        ServerLevel tachyon = ItemHost.START.server.getLevel(GridBossArenas.Arena.TACHYON.dimension());
        // A seeded arena site, found as a player would: /locate structure velnelia:forthcoming in the grid.
        var locate = new CommandSourceStack(ItemHost.START.server.getLevel(GridSpace.DIMENSION), new Vec3(20_000, 64, 20_000), null, 2);
        LoadingTest.run("locate structure velnelia:forthcoming", locate);
        // The arena is built from the answer that LoadingTest pulls out of the locate command's
        // output.
        ForthcomingArena arena = new ForthcomingArena(LoadingTest.answer(locate));
        GridBoss boss = new GridBoss(ChronoEntityTypeRegistry.FORTHCOMING.get(), tachyon, GridBossArenas.Arena.TACHYON);
        // Four seal bits are ORed into one mask: movement, healing, levitation and potions.
        int seals = ForthcomingSeals.Seal.MOVE.bit() | ForthcomingSeals.Seal.HEAL.bit()
                | ForthcomingSeals.Seal.LEVITATION.bit() | ForthcomingSeals.Seal.POTION.bit();
        // The seals and the arena room are loaded through the save-data path, the same way a boss
        // restored from disk gets them.
        CompoundTag saved = new CompoundTag();
        saved.putInt("OracleSeals", seals);
        saved.putLong("ArenaRoom", arena.center().asLong());
        boss.readAdditionalSaveData(saved);
        boss.setPos(arena.floorCenter().add(0, 2, 0));
        assertTrue(tachyon.addFreshEntity(boss), "the Oracle of a seeded site joins its arena");
        // The player joins six blocks along both X and Z from the floor centre, which is inside
        // the arena.
        ServerPlayer player = ItemHost.join("Sealed", tachyon, arena.floorCenter().add(6, 0, 6), ItemStack.EMPTY);
        ResourceLocation moveSeal = ResourceLocation.fromNamespaceAndPath("velnelia", "oracle_move");
        try {
            // Two ticks let the loaded boss report its seals and put the movement modifier on the
            // player.
            ItemHost.START.tick(2);
            assertEquals(seals, boss.oracleSeals(), "the loaded fight shows its seals");
            assertTrue(player.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(moveSeal));

            // Healing 4 from 10 health is halved to 2, which leaves 12.
            player.setHealth(10f);
            player.heal(4f);
            assertEquals(12f, player.getHealth(), 1e-6, "healing is halved");
            // A hit of 1 while under the levitation seal is expected to give the player
            // Levitation.
            player.hurt(tachyon.damageSources().generic(), 1f);
            assertNotNull(player.getEffect(MobEffects.LEVITATION), "a hit lifts the sealed player");

            // Potions reach ForthcomingSeals.potion through ForthcomingSealsPotionMixin (LivingEntity.addEffect),
            // which the stand-in does not apply: its hook is called as the mixin would.
            assertEquals(100, ForthcomingSeals.potion(player,
                    new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200)).getDuration(), "potions last half as long");

            // Moves the player RADIUS + 10 along X from the floor centre, out of the arena,
            // keeping Y and Z. One tick later the movement seal's modifier is gone.
            player.teleportTo(arena.floorCenter().x + ForthcomingArena.RADIUS + 10, player.getY(), player.getZ());
            ItemHost.START.tick(1);
            assertFalse(player.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(moveSeal), "outside the arena");
        } finally {
            ItemHost.leave(player);
            boss.discard();
        }
    }
}
