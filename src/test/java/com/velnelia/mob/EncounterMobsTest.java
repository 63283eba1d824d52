/*
 * B4 grid room mobs standing alone on a pad in the overworld, ticked by the server: the brass
 * sentinel, time anchor and chrono parasite (GridEncounterMob) and the tachyon interceptor.
 */
package com.velnelia.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.boss.Rig;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.ParadoxDecoyEntity;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoMobEffectRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The pads sit 100 blocks apart along x, and each pad's cleanup box reaches 40 blocks out, 81
 * blocks across, so the boxes never meet.
 */
class EncounterMobsTest extends MobScene {
    @Test
    void sentinelStalksAnUnwatchingPlayerFromBehindButFreezesAndGuardsWhenWatched() {
        BlockPos middle = pad(30_000, "SentinelPrey");
        GridEncounterMob sentinel = spawn(ChronoEntityTypeRegistry.BRASS_SENTINEL.get(), Vec3.atBottomCenterOf(middle.north(8)));
        // The sentinel starts 8 blocks north and the player looks 5 blocks south, so the player
        // faces away from it.
        Rig.aim(player, Vec3.atCenterOf(middle.south(5)));
        Rig.START.tick(40);
        // North is lower z, so a smaller z than the player's means the sentinel came up behind,
        // within 3 blocks.
        assertTrue(sentinel.distanceTo(player) < 3 && sentinel.getZ() < player.getZ(), "up behind the player");
        assertTrue(player.getHealth() < player.getMaxHealth(), "and striking");

        // Looking at the sentinel's centre counts as watching it for the next 85 ticks.
        Rig.aim(player, sentinel.getBoundingBox().getCenter());
        Vec3 held = sentinel.position();
        float health = player.getHealth();
        Rig.START.tick(85);
        assertEquals(held, sentinel.position(), "a watched sentinel does not move");
        assertEquals(health, player.getHealth());
        assertFalse(sentinel.hurt(Rig.melee(player), 10), "the guard built standing still turns blows aside");
    }

    @Test
    void anchorChargesOverANearbyPlayerFreezesThemAndDropsOnThem() {
        BlockPos middle = pad(30_100, "AnchorPrey");
        // The anchor starts 3 blocks north of the player and 2 blocks up.
        GridEncounterMob anchor = spawn(ChronoEntityTypeRegistry.TIME_ANCHOR.get(), Vec3.atBottomCenterOf(middle.north(3).above(2)));
        // tickUntil ticks for up to 100 ticks and stops as soon as the player has temporal stasis.
        assertTrue(Rig.tickUntil(100, null, () -> player.hasEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS)), "full charge freezes");
        assertNotNull(anchor.dropDirection(), "and the anchor falls");
        Rig.START.tick(12);
        // After 12 more ticks, exactly 20 health is gone, so the drop hit once.
        assertEquals(player.getMaxHealth() - 20, player.getHealth(), "an anvil's blow");
        // Once the anchor has landed, it no longer reports a drop direction.
        assertEquals(null, anchor.dropDirection());
    }

    @Test
    void parasiteHidesAmongMirageDecoysAndBlinksAwayWhenStruck() {
        BlockPos middle = pad(30_200, "ParasiteHunter");
        Vec3 start = Vec3.atBottomCenterOf(middle.north(5));
        GridEncounterMob parasite = spawn(ChronoEntityTypeRegistry.CHRONO_PARASITE.get(), start);
        // Within 20 ticks, exactly three decoys stand within 20 blocks of the parasite.
        assertTrue(Rig.tickUntil(20, null, () -> decoys(parasite).size() == 3), "three decoys");
        Vec3 hidden = parasite.position();
        assertNotEquals(start, hidden, "the parasite shifted among them");
        // The blow must land (hurt returns true), unlike the guarded or dashing mobs.
        assertTrue(parasite.hurt(Rig.melee(player), 5));
        assertTrue(decoys(parasite).isEmpty(), "a blow reveals it");
        Rig.START.tick(32);
        // After 32 more ticks, the parasite stands somewhere other than where it was hit.
        assertNotEquals(hidden, parasite.position(), "and it escapes");
    }

    private List<ParadoxDecoyEntity> decoys(Entity near) {
        // Searches a box 20 blocks around the given entity, so decoys scattered near the parasite
        // are still counted.
        return OVERWORLD.getEntitiesOfClass(ParadoxDecoyEntity.class, near.getBoundingBox().inflate(20));
    }

    @Test
    void interceptorWindsUpThenDashesThroughThePlayerUntouchable() {
        BlockPos middle = pad(30_300, "InterceptorPrey");
        TachyonInterceptor interceptor = spawn(ChronoEntityTypeRegistry.TACHYON_INTERCEPTOR.get(), Vec3.atBottomCenterOf(middle.north(8)));
        // Phase 1 must come within 5 ticks of the spawn, 8 blocks north of the player.
        assertTrue(Rig.tickUntil(5, null, () -> interceptor.phase() == 1), "wind-up");
        assertNotNull(interceptor.previewPosition(), "with its endpoint shown");
        // The dash must start within 20 ticks of the wind-up.
        assertTrue(Rig.tickUntil(20, null, interceptor::isDashing));
        assertFalse(interceptor.hurt(Rig.melee(player), 10), "untouchable mid-dash");
        // Phase 3 follows the dash within 10 ticks.
        assertTrue(Rig.tickUntil(10, null, () -> interceptor.phase() == 3), "recovery");
        // Exactly 15 health is lost, so the dash hit once rather than on every tick of overlap.
        assertEquals(player.getMaxHealth() - 15, player.getHealth(), "struck once in passing");
        // The interceptor started north, at lower z, and now stands at higher z than the player,
        // so it passed through.
        assertTrue(interceptor.getZ() > player.getZ(), "ending past the player");
    }
}
