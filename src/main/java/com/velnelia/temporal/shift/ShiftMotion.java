/*
 * Shared checks for phasing movement: who may phase, who may be hit, whether a box sits in loaded,
 * in-bounds space clear of block collisions, a search for a nearby clear spot, and a swept-box
 * test for the first living entity along a move.
 */
package com.velnelia.temporal.shift;

import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;
import com.velnelia.tesseract.GridLimits;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ShiftMotion {
    private ShiftMotion() {
    }

    /**
     * A caster may phase only if it is alive and not a spectator, not sleeping, neither riding nor
     * ridden, allowed movement magic by GridLimits, and not in a trial or trap.
     */
    public static boolean canPhase(LivingEntity entity) {
        return entity.isAlive()
                && !entity.isSpectator()
                && !entity.isSleeping()
                && !entity.isPassenger()
                && !entity.isVehicle()
                && GridLimits.allowsMovementMagic(entity)
                && !SchrodingerTrial.isInTrial(entity)
                && !SchrodingerTrap.isTrapped(entity);
    }

    /**
     * Alliance is checked both ways. When both sides are server players, the caster's
     * canHarmPlayer rule also has to allow the hit.
     */
    public static boolean canHit(LivingEntity caster, LivingEntity target) {
        return target != caster
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof Player player && player.isCreative())
                && !caster.isAlliedTo(target)
                && !target.isAlliedTo(caster)
                && !SchrodingerTrap.isTrapped(target)
                && !SchrodingerTrial.isInTrial(target)
                && (!(target instanceof ServerPlayer targetPlayer)
                || !(caster instanceof ServerPlayer casterPlayer)
                || casterPlayer.canHarmPlayer(targetPlayer));
    }

    /**
     * Besides the build height range and world border, only the chunks under the four bottom
     * corners of the box are checked.
     */
    public static boolean isLoaded(Level level, AABB bounds) {
        return bounds.minY >= level.getMinBuildHeight()
                && bounds.maxY <= level.getMaxBuildHeight()
                && level.getWorldBorder().isWithinBounds(bounds)
                && level.hasChunkAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ))
                && level.hasChunkAt(BlockPos.containing(bounds.maxX, bounds.minY, bounds.minZ))
                && level.hasChunkAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.maxZ))
                && level.hasChunkAt(BlockPos.containing(bounds.maxX, bounds.minY, bounds.maxZ));
    }

    public static boolean clear(LivingEntity entity, AABB bounds) {
        return isLoaded(entity.level(), bounds)
                && !entity.level().getBlockCollisions(entity, bounds).iterator().hasNext();
    }

    public static Vec3 clearPositionNear(LivingEntity entity, Vec3 anchorPosition) {
        AABB currentBounds = entity.getBoundingBox();
        AABB anchorBounds = currentBounds.move(anchorPosition.subtract(entity.position()));
        if (clear(entity, anchorBounds)) {
            return anchorPosition;
        }
        // Searches whole-block offsets in growing cube shells up to radius 4, 728 candidates in
        // all, returning the first clear one, or null if none is clear.
        for (int radius = 1; radius <= 4; radius++) {
            for (int y = -radius; y <= radius; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // This keeps only the shell surface, e.g. 26 offsets at radius 1 and 98 at
                        // radius 2.
                        if (Math.max(Math.abs(y), Math.max(Math.abs(x), Math.abs(z))) != radius) {
                            continue;
                        }
                        if (clear(entity, anchorBounds.move(x, y, z))) {
                            return anchorPosition.add(x, y, z);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each target box is grown by half the moving box plus 0.1, so clipping the moving box's
     * center segment against it finds where the two boxes first touch. Of all such touches, the
     * one closest to the start is returned, or null if there is none.
     */
    public static Contact firstContact(LivingEntity caster, AABB startBounds, Vec3 delta, Predicate<LivingEntity> canHit) {
        Vec3 from = startBounds.getCenter();
        Vec3 to = from.add(delta);
        Contact nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (LivingEntity target : caster.level().getEntitiesOfClass(
                LivingEntity.class,
                startBounds.expandTowards(delta).inflate(0.1D),
                canHit)) {
            AABB expandedTarget = target.getBoundingBox().inflate(
                    0.1D + startBounds.getXsize() / 2.0D,
                    0.1D + startBounds.getYsize() / 2.0D,
                    0.1D + startBounds.getZsize() / 2.0D);
            // A target already overlapping the starting box counts as contact at distance zero.
            Vec3 hit = expandedTarget.contains(from)
                    ? from
                    : expandedTarget.clip(from, to).orElse(null);
            if (hit == null) {
                continue;
            }
            double distance = from.distanceToSqr(hit);
            if (distance < nearestDistance) {
                nearest = new Contact(target, hit);
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Holds the target that was struck and the moving box's center at the moment of first touch.
     */
    public record Contact(LivingEntity target, Vec3 center) {
    }
}
