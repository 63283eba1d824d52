/*
 * S1 Blue Shift and S2 Yellow Shift, cast from a spellbook.
 */
package com.velnelia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.TimeParadoxEntity;
import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.temporal.shift.BlueShift;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.junit.jupiter.api.Test;

/**
 * Every test builds its own players on far-apart pads through Stage and removes them in a finally
 * block, so a failed assertion leaves nothing behind on the shared server.
 */
class ShiftSpellsTest {
    /**
     * Static so that the one bus listener below can read it; only the Yellow Shift test sets it,
     * and its finally block clears it so a failure there cannot cancel teleports in later tests.
     */
    private static boolean vetoTeleports;

    static {
        // Registered once, when the class loads, this listener cancels every EntityTeleportEvent
        // while vetoTeleports is set. A test can then make a spell's teleport fail without
        // changing the spell.
        NeoForge.EVENT_BUS.addListener((EntityTeleportEvent event) -> {
            if (vetoTeleports) event.setCanceled(true);
        });
    }

    @Test
    void blueShiftPhasesTheCasterAndEndsOnTheFirstBodyItSweepsThrough() {
        ServerPlayer caster = Stage.player("BlueCaster", 20000.5, -41000.5);
        ServerPlayer target = Stage.player("BlueTarget", 20003.5, -41000.5);
        try {
            assertTrue(Stage.cast(ChronoSpellRegistry.BLUE_SHIFT_SPELL, 1, caster));
            assertTrue(BlueShift.active(caster) && caster.noPhysics && caster.hasEffect(ChronoMobEffectRegistry.BLUE_SHIFT));
            // Stage gives every player 1000 mana, so the level-1 cast cost 200.
            assertEquals(800, MagicData.getPlayerMagicData(caster).getMana(), 0.01);
            assertFalse(caster.hurt(caster.damageSources().generic(), 4), "no damage while rushing");
            caster.setPos(20004.0, 64, -41000.5); // the client carries the rushing player through the target
            // One tick is enough for the sweep from x 20000.5 to 20004.0 to be checked against the
            // target standing at 20003.5.
            Stage.START.tick(1);
            assertFalse(BlueShift.active(caster) || caster.noPhysics || caster.hasEffect(ChronoMobEffectRegistry.BLUE_SHIFT));
            // The first body swept through takes 15 damage at level 1, leaving the 20-health
            // target at 5.
            assertEquals(20 - 15, target.getHealth(), 0.01);
            assertEquals(20002.8, caster.getX(), 1e-4, "set down where the boxes first touched");
        } finally {
            Stage.leave(caster, target);
        }
    }

    @Test
    void aRushEndingInsideAWallLeavesTheCasterAtTheLastClearSpot() {
        ServerPlayer caster = Stage.player("BlueWall", 20000.5, -41020.5);
        BlockPos wall = new BlockPos(20003, 64, -41021);
        Stage.level().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        Stage.level().setBlockAndUpdate(wall.above(), Blocks.STONE.defaultBlockState());
        try {
            assertTrue(Stage.cast(ChronoSpellRegistry.BLUE_SHIFT_SPELL, 1, caster));
            // The first tick is taken at a clear spot, one block short of the two-high stone
            // column at x 20003.
            caster.setPos(20001.5, 64, -41020.5);
            Stage.START.tick(1);
            caster.setPos(20003.5, 64, -41020.5);
            // The caster is then moved into the column, and the next 61 ticks run until the rush
            // is over, as the assertions below check.
            Stage.START.tick(61);
            assertFalse(BlueShift.active(caster) || caster.noPhysics);
            // The caster is put back exactly at the clear spot from the first tick, not where the
            // rush ended.
            assertEquals(new Vec3(20001.5, 64, -41020.5), caster.position());
            caster.setPos(20003.5, 64, -41020.5);
            // The caster is placed inside the stone again and casts from a scroll; this cast must
            // be refused.
            assertFalse(ChronoSpellRegistry.BLUE_SHIFT_SPELL.attemptInitiateCast(ItemStack.EMPTY, 1, caster.level(),
                    caster, CastSource.SCROLL, false, "mainhand"), "no rush starts inside blocks");
        } finally {
            Stage.leave(caster);
        }
    }

    @Test
    void yellowShiftSwapsCasterAndTargetAndHurtsByDistanceUnlessATeleportIsVetoed() {
        ServerPlayer caster = Stage.player("YellowCaster", 20000.5, -41040.5);
        ServerPlayer target = Stage.player("YellowTarget", 20008.5, -41040.5);
        try {
            vetoTeleports = true;
            // While teleports are vetoed the cast still reports success, but the caster stays at
            // 20000.5 and the target keeps all 20 health.
            assertTrue(Stage.cast(ChronoSpellRegistry.YELLOW_SHIFT_SPELL, 1, caster));
            assertEquals(20000.5, caster.getX(), 1e-9);
            assertEquals(20, target.getHealth(), 0.01);
            vetoTeleports = false;
            assertTrue(ChronoSpellRegistry.YELLOW_SHIFT_SPELL.attemptInitiateCast(ItemStack.EMPTY, 1, caster.level(),
                    caster, CastSource.SCROLL, false, "mainhand"));
            assertEquals(20008.5, caster.getX(), 1e-9);
            assertEquals(20000.5, target.getX(), 1e-9);
            // The damage is 1.5 per block of distance: the players were 8 blocks apart, so the
            // target takes 12 and drops from 20 to 8.
            assertEquals(20 - 8 * 1.5, target.getHealth(), 0.01);
            // Both former positions must hold a TimeParadoxEntity. Each box reaches one block
            // either side of x and of the pads' z, from y 63 to 66.
            for (double x : new double[] {20000.5, 20008.5}) {
                assertFalse(Stage.level().getEntitiesOfClass(TimeParadoxEntity.class,
                        new AABB(x - 1, 63, -41041.5, x + 1, 66, -41039.5)).isEmpty(), "paradox marker at " + x);
            }
        } finally {
            vetoTeleports = false;
            Stage.leave(caster, target);
        }
    }
}
