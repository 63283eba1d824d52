/*
 * S5 Schrödinger Box: the touch cast traps a player, the per-tick hold pins it until the cage
 * closes, it then runs the trial in velnelia:schrodinger_trial and comes back when it escapes or
 * pays when the time runs out; the sentinel's entry point; a trapped creature held until its release.
 */
package com.velnelia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SchrodingerBoxTest {
    private static BlockPos exit(ServerPlayer player) {
        // The exit position is stored as a packed long under Exit in the player's trial compound.
        return BlockPos.of(player.getPersistentData().getCompound("velnelia.schrodinger_trial").getLong("Exit"));
    }

    @Test
    void aTouchedPlayerIsCagedThenRunsTheTrialAndReturnsWhenItEscapes() {
        ServerPlayer caster = Stage.player("BoxCaster", 20000.5, -41300.5);
        // The target stands one block east of the caster, within touch range.
        ServerPlayer target = Stage.player("BoxTarget", 20001.5, -41300.5);
        try {
            // The cast is at level 1 from the caster, and the target is the one caught.
            assertTrue(Stage.cast(ChronoSpellRegistry.SCHRODINGER_BOX_SPELL, 1, caster));
            assertTrue(SchrodingerTrap.isTrapped(target));
            assertFalse(target.hurt(target.damageSources().generic(), 5), "caged bodies take no damage");
            // Moving the target 2 blocks east tests whether the cage pulls it back.
            target.setPos(20003.5, 64, -41300.5);
            Stage.START.tick(1);
            assertEquals(20001.5, target.getX(), 1e-6, "the cage holds the player where it was caught");

            // One tick past CAGE_TICKS is enough for the cage to close and the trial to begin.
            Stage.START.tick(SchrodingerTrap.CAGE_TICKS + 1);
            assertEquals(SchrodingerTrial.DIMENSION, target.level().dimension());
            assertTrue(SchrodingerTrial.isInTrial(target) && !SchrodingerTrap.isTrapped(target));
            assertEquals(GameType.ADVENTURE, target.gameMode.getGameModeForPlayer());
            // The target's mana reads 0 inside the trial.
            assertEquals(0, MagicData.getPlayerMagicData(target).getMana(), 0.01);

            BlockPos exit = exit(target);
            // Standing on the centre of the exit block counts as escaping.
            target.connection.teleport(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5, 0, 0);
            // One tick later the escape has been noticed.
            Stage.START.tick(1);
            assertEquals(Level.OVERWORLD, target.level().dimension());
            assertFalse(SchrodingerTrial.isInTrial(target));
            // The target returns within 3 blocks of where it was caught.
            assertTrue(target.position().distanceTo(new Vec3(20001.5, 64, -41300.5)) < 3);
            assertEquals(GameType.SURVIVAL, target.gameMode.getGameModeForPlayer());
            // Mana goes back to 1000 and the game mode to survival.
            assertEquals(1000, MagicData.getPlayerMagicData(target).getMana(), 0.01, "mana given back");
            assertEquals(20, target.getHealth(), 0.01, "an escape costs nothing");
        } finally {
            Stage.leave(caster, target);
        }
    }

    @Test
    void aSentinelsBoxThatRunsOutOfTimeCostsTheBoxDamage() {
        ServerPlayer sentinel = Stage.player("BoxSentinel", 20000.5, -41320.5);
        // The target is 10 blocks away, since the sentinel's entry point needs no touch.
        ServerPlayer target = Stage.player("BoxLoser", 20010.5, -41320.5);
        try {
            ChronoSpellRegistry.SCHRODINGER_BOX_SPELL.castFromSentinel(Stage.level(), sentinel, target);
            assertTrue(SchrodingerTrap.isTrapped(target));
            Stage.START.tick(SchrodingerTrap.CAGE_TICKS + 2);
            assertTrue(SchrodingerTrial.isInTrial(target));
            // The trial lasts TRIAL_SECONDS at 20 ticks a second, plus 2 spare ticks.
            Stage.START.tick(SchrodingerTrial.TRIAL_SECONDS * 20 + 2);
            assertEquals(Level.OVERWORLD, target.level().dimension());
            // The expected penalty is the spell's own damage at level 1.
            float damage = ChronoSpellRegistry.SCHRODINGER_BOX_SPELL.getDamage(1, sentinel, target);
            assertEquals(20, target.getHealth(), 0.01, "owed, not paid, during spawn protection");
            Stage.START.tick(61);
            // After 61 more ticks the penalty lands, with health clamped at 0.
            assertEquals(Math.max(0, 20 - damage), target.getHealth(), 0.01, "the failed trial's penalty");
        } finally {
            Stage.leave(sentinel, target);
        }
    }

    @Test
    void aTrappedCreatureStaysPutUntilItIsReleasedAfterItsSilhouette() {
        ServerPlayer summoner = Stage.player("BoxSummoner", 20000.5, -41340.5);
        assertTrue(Stage.cast(ChronoSpellRegistry.SUMMON_CHRONOMALY_SPELL, 1, summoner));
        ChronomalyEntity chronomaly = Stage.level().getEntitiesOfClass(ChronomalyEntity.class,
                summoner.getBoundingBox().inflate(4)).get(0);
        ServerPlayer caster = Stage.player("BoxMobCaster", 20001.5, -41340.5);
        try {
            // A pitch of 30 tilts the caster's view down toward the creature.
            caster.setXRot(30);
            assertTrue(Stage.cast(ChronoSpellRegistry.SCHRODINGER_BOX_SPELL, 1, caster), "touched looking down at it");
            assertTrue(SchrodingerTrap.isTrapped(chronomaly));
            Vec3 caught = chronomaly.position();
            // A free summon blinks back to a summoner more than 10 blocks away.
            summoner.connection.teleport(20015.5, 64, -41340.5, 0, 0);
            // CAGE_TICKS + 50 ticks is longer than a player's cage takes, yet the creature stays
            // held.
            Stage.START.tick(SchrodingerTrap.CAGE_TICKS + 50);
            assertTrue(SchrodingerTrap.isTrapped(chronomaly), "a creature stays boxed as a silhouette");
            assertEquals(caught, chronomaly.position(), "the box holds a creature that moves by itself");
            // After 60 more ticks the creature is free.
            Stage.START.tick(60);
            assertFalse(SchrodingerTrap.isTrapped(chronomaly));
        } finally {
            // The chronomaly is discarded in finally, so a failure leaves no summon in the level.
            chronomaly.discard();
            Stage.leave(summoner, caster);
        }
    }
}
