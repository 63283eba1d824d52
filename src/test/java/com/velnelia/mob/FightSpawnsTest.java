/*
 * B4 entities the fights and spells put out: paradox decoys draw a player's chasers and burst on
 * whoever strikes them; a player echo hunts its player and fades; in test arenas a backtrack orb
 * of the hourglass rewinds the player it hits and a page of the oracle hurts and afflicts.
 */
package com.velnelia.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.boss.Rig;
import com.velnelia.entity.ForthcomingPageEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.ParadoxDecoyEntity;
import com.velnelia.entity.ParadoxDecoys;
import com.velnelia.entity.PlayerEchoEntity;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.tesseract.GridBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FightSpawnsTest extends MobScene {

    @Test
    void paradoxDecoysDrawTheCastersChasersAndBurstOnTheirStriker() {
        BlockPos middle = pad(31_300, "DecoyCaster");
        // The zombie is aimed at the player before the decoys exist, so the later target check
        // shows the decoys pulled it away.
        Mob chaser = spawn(ChronoEntityTypeRegistry.PHASING_ZOMBIE.get(), Vec3.atBottomCenterOf(middle.north(8)));
        chaser.setTarget(player);
        Vec3 from = player.position();
        // The 18 passed here matches the health the striker is expected to lose below.
        assertTrue(ParadoxDecoys.spawn(OVERWORLD, player, 18));
        assertTrue(player.position().distanceTo(from) > 2, "the caster slips away");
        // The decoys are searched for around the player after it has moved, 16 blocks out.
        List<ParadoxDecoyEntity> decoys = OVERWORLD.getEntitiesOfClass(ParadoxDecoyEntity.class, player.getBoundingBox().inflate(16));
        assertEquals(3, decoys.size());
        assertInstanceOf(ParadoxDecoyEntity.class, chaser.getTarget(), "the chaser turns on a decoy");

        ParadoxDecoyEntity struck = decoys.getFirst();
        // Storing the striker in the shared other field lets cleanUp remove it after the test.
        other = Rig.player("DecoyStriker", OVERWORLD, struck.position().add(1, 0, 0));
        assertTrue(struck.hurt(Rig.melee(other), 3));
        assertTrue(struck.isRemoved(), "it bursts");
        // Exactly 18 health comes off the striker, the same number given to spawn.
        assertEquals(other.getMaxHealth() - 18, other.getHealth(), "hurting the striker");
        assertTrue(other.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && other.hasEffect(MobEffects.CONFUSION), "with a paradox");
        assertEquals(player.getMaxHealth(), player.getHealth(), "never its caster");
    }

    @Test
    void playerEchoWearsItsPlayerHuntsThemAndFades() {
        BlockPos middle = pad(31_200, "EchoSource");
        PlayerEchoEntity echo = ChronoEntityTypeRegistry.PLAYER_ECHO.get().create(OVERWORLD);
        // The test expects the echo gone within 60 + 80 = 140 ticks, after the 135 passed here.
        echo.configure(player, player, 135, true);
        echo.setPos(Vec3.atBottomCenterOf(middle.north()));
        assertTrue(OVERWORLD.addFreshEntity(echo));
        assertEquals(player.getUUID(), echo.getSkinOwner());
        Rig.START.tick(60);
        assertTrue(player.getHealth() < player.getMaxHealth(), "it fights its player");
        Rig.START.tick(80);
        assertTrue(echo.isRemoved(), "and fades after its lifetime");
    }

    /** Enters a test arena through a gate placed in the overworld; returns its boss. */
    private GridBoss arena(BlockPos gate, Block block, String name) {
        // Places the gate block and stands the player one block south of it. After the
        // right-click, the player's level is the arena.
        player = Rig.player(name, OVERWORLD, Vec3.atBottomCenterOf(Rig.gate(gate, block).south()));
        Rig.rightClick(player, gate);
        ServerLevel arena = player.serverLevel();
        AABB room = player.getBoundingBox().inflate(80);
        // The cleanup covers an 80-block box in the arena level, not the overworld.
        clearing.add(() -> Rig.clear(arena, room));
        // getFirst throws if no boss stands within the box, so a failed entry fails the test here.
        return arena.getEntitiesOfClass(GridBoss.class, room).getFirst();
    }

    /** Fires the projectile from three blocks off at the player's eyes, as the fights aim theirs. */
    private <T extends Projectile> T fire(T projectile, GridBoss boss, Vec3 side, float speed) {
        // With the boss as owner, the hit counts as the boss's attack.
        projectile.setOwner(boss);
        projectile.setPos(player.getEyePosition().add(side.scale(3)));
        // Fired along the negated side, from eye + 3 × side, the projectile heads straight at the
        // eyes with no spread (inaccuracy 0).
        projectile.shoot(-side.x, -side.y, -side.z, speed, 0);
        assertTrue(player.level().addFreshEntity(projectile));
        return projectile;
    }

    @Test
    void backtrackOrbRewindsThePlayerItHitsAlongTheirTrail() {
        GridBoss hourglass = arena(new BlockPos(32_000, 70, -30_000), GridBlocks.PRIMEVAL_GATE.get(), "Backtracked");
        // A condition that never holds makes tickUntil run all 90 ticks with the player in the
        // arena.
        Rig.tickUntil(90, player, () -> false);
        Vec3 aside = player.position().add(1, 0, 0);
        // Moving one block east gives the rewind a spot to leave.
        Rig.move(player, player.serverLevel(), aside);
        // The orb flies in from 3 blocks along +z at a speed of 0.36.
        var orb = fire(ChronoEntityTypeRegistry.PRIMEVAL_BACKTRACK_ORB.get().create(player.level()), hourglass, new Vec3(0, 0, 1), 0.36F);
        assertTrue(Rig.tickUntil(20, player, orb::isRemoved), "the orb strikes");
        // Back to where it stood 80 ticks ago or, when the climbing route now blocks that spot,
        // onto the nearest support.
        assertNotEquals(aside, player.position(), "rewound");
        // The player's box, moved 0.12 down, collides, so the player is standing on something.
        assertFalse(player.level().noCollision(player, player.getBoundingBox().move(0, -0.12, 0)), "onto solid footing");
    }

    @Test
    void oraclePagesHurtAndAfflictThePlayerTheyHit() {
        GridBoss oracle = arena(new BlockPos(32_100, 70, -30_000), GridBlocks.FORTHCOMING_GATE.get(), "PageTarget");
        var page = fire(new ForthcomingPageEntity(player.serverLevel(), oracle), oracle, new Vec3(0, 0, 1), 0.456F);
        assertTrue(Rig.tickUntil(12, null, page::isRemoved), "the page strikes");
        // The page takes exactly ForthcomingPageEntity.DAMAGE off full health.
        assertEquals(player.getMaxHealth() - ForthcomingPageEntity.DAMAGE, player.getHealth());
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && player.hasEffect(MobEffects.CONFUSION), "a paradox");
    }
}
