/*
 * B4 phasing mobs and their kin: the four phasing mobs in a grid room phase onto their target's
 * face and close in (or hold range); the rift maker lets phasing mobs out of rifts at its target;
 * a summoned chronomaly fights whoever hurt its caster and leaves when its time is up.
 */
package com.velnelia.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.boss.Rig;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.PhasingMob;
import com.velnelia.entity.RiftMakerEntity;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.tesseract.GridSpace;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PhasingMobsTest extends MobScene {

    @Test
    void phasingMobsLeaveTheirWallForTheirTargetsFaceAndCloseInOrHoldRange() {
        ServerLevel grid = Rig.START.server.getLevel(GridSpace.DIMENSION);
        // The player stands 6 blocks below this room position, and every mob is placed relative to
        // the room.
        BlockPos room = new BlockPos(8 + 64 * 30, 64, 8 + 64 * 90);
        player = Rig.player("PhasingPrey", grid, Vec3.atBottomCenterOf(room.below(6)));
        GameRules.BooleanValue spawning = grid.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING);
        spawning.set(false); // no wild grid spawns in the room meanwhile
        try {
            for (EntityType<?> type : List.of(ChronoEntityTypeRegistry.PHASING_ZOMBIE.get(), ChronoEntityTypeRegistry.PHASING_SKELETON.get(),
                    ChronoEntityTypeRegistry.PHASING_CREEPER.get(), ChronoEntityTypeRegistry.PHASING_ENDERMAN.get())) {
                Mob mob = (Mob) type.create(grid);
                ((PhasingMob) mob).placeOnGridFace(room, Direction.EAST, Vec3.atCenterOf(room.east(6)));
                assertTrue(grid.addFreshEntity(mob), "a grid room admits it");
                // A condition that never holds runs the full 60 ticks for each type in turn.
                Rig.tickUntil(60, player, () -> false);
                // Every type must have moved onto the floor face (DOWN).
                assertEquals(Direction.DOWN, ((PhasingMob) mob).gridFace(), type + " phased onto the floor");
                double distance = mob.distanceTo(player);
                // The skeleton must stay more than 6 blocks off, and the other three must close to
                // under 2.5.
                assertTrue(type == ChronoEntityTypeRegistry.PHASING_SKELETON.get() ? distance > 6 : distance < 2.5,
                        type + " at its stand-off, " + distance);
                // Discarding each mob before the next type keeps one mob from skewing the next
                // one's distances.
                mob.discard();
            }
        } finally {
            // Mob spawning is switched back on in finally, even if a type fails.
            spawning.set(true);
        }
    }

    @Test
    void riftMakerLetsAPhasingMobOutOfARiftAtItsTarget() {
        BlockPos middle = pad(31_100, "RiftPrey");
        // The rift maker starts 8 blocks north of the player on the pad.
        RiftMakerEntity maker = spawn(ChronoEntityTypeRegistry.RIFT_MAKER.get(), Vec3.atBottomCenterOf(middle.north(8)));
        // Within 100 ticks, exactly one phasing mob must stand within 10 blocks of the maker.
        assertTrue(Rig.tickUntil(100, null, () -> riftMobs(maker).size() == 1), "one rift opens");
        assertEquals(player, riftMobs(maker).getFirst().getTarget());
        Rig.START.tick(40);
        // Forty more ticks pass without a second phasing mob appearing.
        assertEquals(1, riftMobs(maker).size(), "the next rift waits its interval");
        riftMobs(maker).forEach(Mob::discard);
    }

    private List<Mob> riftMobs(RiftMakerEntity maker) {
        // Only entities that implement PhasingMob are counted, so the rift maker itself is left
        // out.
        return OVERWORLD.getEntitiesOfClass(Mob.class, maker.getBoundingBox().inflate(10), mob -> mob instanceof PhasingMob);
    }

    @Test
    void summonedChronomalyStrikesWhoeverHurtItsCasterAndLeavesWhenItsTimeIsUp() {
        BlockPos middle = pad(31_000, "Caster");
        // The attacker stands 6 blocks east of the caster, and the summon starts 2 blocks west.
        other = Rig.player("Attacker", OVERWORLD, Vec3.atBottomCenterOf(middle.east(6)));
        ChronomalyEntity summon = ChronoEntityTypeRegistry.CHRONOMALY.get().create(OVERWORLD);
        summon.setPos(Vec3.atBottomCenterOf(middle.west(2)));
        // The summon gets the caster, level 1 and 120, and the test expects it gone after 121
        // ticks.
        summon.configureSummon(player, 1, 120);
        assertTrue(OVERWORLD.addFreshEntity(summon));
        // A blow of 1 from the attacker to the caster gives the summon someone to fight.
        player.hurt(Rig.melee(other), 1);
        // It blinks to a random spot by the attacker every 30 ticks until one is in reach.
        Rig.START.tick(100);
        assertTrue(summon.distanceTo(other) < 3, "blinked to the attacker");
        assertTrue(other.getHealth() < other.getMaxHealth(), "and struck it");
        // The caster's only loss is that single point.
        assertEquals(player.getMaxHealth() - 1, player.getHealth(), "never its caster");
        Rig.START.tick(21);
        // 100 + 21 = 121 ticks have passed, one more than the 120 given to configureSummon.
        assertTrue(summon.isRemoved(), "gone when its time is up");
    }
}
