/*
 * S4 Summon Chronomaly and S6 Paradox Mirage, cast from a spellbook; the decoys' own listeners
 * (target redirect, owner leaving) and their burst when struck.
 */
package com.velnelia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.ParadoxDecoyEntity;
import com.velnelia.entity.PhasingZombie;
import com.velnelia.registry.ChronoSpellRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SummonAndMirageTest {
    @Test
    void summonedChronomalyAppearsBesideTheCasterAndLeavesWithIt() {
        ServerPlayer caster = Stage.player("Summoner", 20000.5, -41200.5);
        try {
            assertTrue(Stage.cast(ChronoSpellRegistry.SUMMON_CHRONOMALY_SPELL, 1, caster));
            List<ChronomalyEntity> summons = Stage.level().getEntitiesOfClass(ChronomalyEntity.class,
                    caster.getBoundingBox().inflate(4));
            assertEquals(1, summons.size());
            // Stage turns players to yaw -90, facing +X, so "two blocks ahead" of x 20000.5 is
            // 20002.5 at the same z.
            assertTrue(summons.get(0).position().distanceTo(new Vec3(20002.5, 64, -41200.5)) < 1e-4, "two blocks ahead");
            assertTrue(summons.get(0).isSummoned());
            // The caster leaves during the test; the second leave in finally is harmless, because
            // Stage.leave skips players who are no longer on the player list.
            Stage.leave(caster);
            // Two ticks give the summon time to notice that its caster is gone.
            Stage.START.tick(2);
            assertTrue(summons.get(0).isRemoved(), "a summon without its caster vanishes");
        } finally {
            Stage.leave(caster);
        }
    }

    @Test
    void mirageLeavesThreeDecoysThatDrawTargetsBurstWhenStruckAndGoWithTheirOwner() {
        ServerPlayer caster = Stage.player("Mirage", 20000.5, -41260.5);
        // The striker starts 20 blocks away, on its own pad, and is only moved next to a decoy
        // later.
        ServerPlayer striker = Stage.player("MirageStriker", 20000.5, -41280.5);
        // With half-size 18 the pad covers 37 by 37 blocks, so a blink of up to 7 blocks in any
        // direction lands on stone.
        Stage.pad(BlockPos.containing(20000, 63, -41260), 18);
        Vec3 origin = caster.position();
        try {
            assertTrue(Stage.cast(ChronoSpellRegistry.PARADOX_MIRAGE_SPELL, 1, caster));
            double moved = caster.position().distanceTo(origin);
            assertTrue(moved >= 3 && moved <= 7, "the caster blinks 3 to 7 blocks: " + moved);
            List<ParadoxDecoyEntity> decoys = Stage.level().getEntitiesOfClass(ParadoxDecoyEntity.class,
                    caster.getBoundingBox().inflate(8));
            assertEquals(3, decoys.size());

            // The zombie is set to target the caster from one block south; the decoys' listener
            // must switch that target to a decoy.
            PhasingZombie hunter = Stage.zombie(caster.getX(), caster.getZ() + 1);
            hunter.setTarget(caster);
            assertInstanceOf(ParadoxDecoyEntity.class, hunter.getTarget(), "targeting the caster picks a decoy");

            ParadoxDecoyEntity struck = decoys.get(0);
            // The striker is moved one block east of the struck decoy, within reach of its burst.
            striker.connection.teleport(struck.getX() + 1, struck.getY(), struck.getZ(), 0, 0);
            assertTrue(struck.hurt(Stage.melee(striker), 1.0F));
            assertTrue(struck.isRemoved());
            // The burst deals 18 damage, leaving the striker at 2 of 20 health.
            assertEquals(20 - 18, striker.getHealth(), 0.01, "the burst deals the spell's power");
            assertTrue(striker.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "the striker is afflicted");
            assertEquals(20, caster.getHealth(), 0.01, "never the owner");

            Stage.leave(caster);
            // One tick lets the decoys react to their owner leaving.
            Stage.START.tick(1);
            assertTrue(decoys.stream().allMatch(ParadoxDecoyEntity::isRemoved), "decoys go when their owner leaves");
        } finally {
            // Any zombie still near the caster's last position is discarded, whether or not the
            // assertions passed.
            Stage.level().getEntitiesOfClass(PhasingZombie.class, caster.getBoundingBox().inflate(3)).forEach(PhasingZombie::discard);
            Stage.leave(caster, striker);
        }
    }
}
