/*
 * I8 the temporal curios, worn in Curios slots and driven by the game's own ticks and events:
 * Eternal Pendant, Perpetual Motion, Non-Euclidean Charm and the Weight of Time.
 */
package com.velnelia.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.PhasingZombie;
import com.velnelia.item.TemporalCurios;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.spell.Stage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

import org.junit.jupiter.api.Test;

/**
 * Each test makes players at its own coordinates, equips one curio in its Curios slot through
 * EpochBookTest.equip, and removes them in finally so later tests start clean.
 */
class CuriosTest {
    /**
     * Moves the player 0.2 blocks east before each single tick, so the curios see movement on
     * every tick; 21 ticks move 4.2 blocks.
     */
    private static void walk(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.setPos(player.position().add(0.2, 0, 0));
            Stage.START.tick(1);
        }
    }

    @Test
    void eternalPendantTurnsStillnessIntoWardAndMovementIntoHurtAndStopsKnockback() {
        ServerPlayer player = Stage.player("Pendant", 20000.5, -43200.5);
        EpochBookTest.equip(player, "necklace", ChronoItemRegistry.ETERNAL_PENDANT.get());
        try {
            // 81 ticks is just over four seconds at 20 ticks a second.
            Stage.START.tick(81);
            // hurt returns false when the hit is turned away entirely.
            assertFalse(player.hurt(player.damageSources().generic(), 4), "four still seconds ward off a hit");
            walk(player, 21);
            player.hurt(player.damageSources().generic(), 4);
            // Worked: 4 damage raised by 25% is 5, so health goes from 20 to 15.
            assertEquals(15, player.getHealth(), 0.01, "a second of movement adds 25%");
            // A knockback that would push the player must leave motion at exactly zero.
            player.knockback(1.0, 1.0, 0.0);
            assertEquals(Vec3.ZERO, player.getDeltaMovement());
        } finally {
            Stage.leave(player);
        }
    }

    @Test
    void perpetualMotionBuildsSpeedWhileWalkingAndLendsItToMelee() {
        ServerPlayer runner = Stage.player("Runner", 20000.5, -43240.5);
        ServerPlayer victim = Stage.player("RunVictim", 20000.5, -43250.5);
        EpochBookTest.equip(runner, "ring", ChronoItemRegistry.PERPETUAL_MOTION.get());
        try {
            walk(runner, 21);
            // Worked: 21 walking ticks is just over one second, giving momentum 0.25.
            assertEquals(0.25, TemporalCurios.momentum(runner), 1e-9, "a second of walking");
            victim.hurt(Stage.melee(runner), 2);
            // Worked: 7.5 × 0.25 × 0.2 / 0.65 ≈ 0.577 extra damage on top of 2 leaves about 17.423
            // of 20.
            assertEquals(20 - 2 - 7.5F * 0.25F * 0.2F / 0.65F, victim.getHealth(), 1e-3);
            // Two ticks with no walk calls count as standing still.
            Stage.START.tick(2);
            assertEquals(0, TemporalCurios.momentum(runner), 1e-9, "standing still drops the bonus");
        } finally {
            Stage.leave(runner, victim);
        }
    }

    @Test
    void nonEuclideanCharmSometimesInvertsStruckMobs() {
        ServerPlayer player = Stage.player("Charmed", 20000.5, -43280.5);
        EpochBookTest.equip(player, "charm", ChronoItemRegistry.NON_EUCLIDEAN_CHARM.get());
        PhasingZombie zombie = Stage.zombie(20002.5, -43280.5);
        try {
            for (int i = 0; i < 100 && !TemporalCurios.inverted(zombie); i++) {
                zombie.setHealth(zombie.getMaxHealth());
                zombie.hurt(Stage.melee(player), 0.01F);
            }
            assertTrue(TemporalCurios.inverted(zombie), "20% a strike");
        } finally {
            zombie.discard();
            Stage.leave(player);
        }
    }

    @Test
    void weightOfTimeTurnsALandingIntoASmashAndTriplesKnockback() {
        ServerPlayer player = Stage.player("Heavy", 20000.5, -43320.5);
        ServerPlayer victim = Stage.player("HeavyVictim", 20002.5, -43320.5);
        EpochBookTest.equip(player, "belt", ChronoItemRegistry.THE_WEIGHT_OF_TIME.get());
        try {
            // Worked: a 4-block fall with multiplier 1; the listener cancels the fall damage and
            // hurts nearby players instead.
            assertTrue(NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 4.0F, 1.0F)).isCanceled(), "no fall damage");
            // Worked: 3 per block × 4 blocks is 12, leaving the victim 2 blocks away at 8.
            assertEquals(20 - 12, victim.getHealth(), 0.01, "3 per block fallen, to those near");
            // Clears the hurt cooldown from the smash so the melee hit lands.
            victim.invulnerableTime = 0;
            victim.setDeltaMovement(Vec3.ZERO);
            victim.hurt(Stage.melee(player), 1);
            // Worked: the base melee knockback of 0.4, tripled, gives 1.2 of horizontal speed from
            // rest.
            assertEquals(3 * 0.4, victim.getDeltaMovement().horizontalDistance(), 1e-6);
        } finally {
            Stage.leave(player, victim);
        }
    }
}
