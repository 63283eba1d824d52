/*
 * Finds where a body can stand near a point. Candidates are the point itself and then the bottom
 * centres of nearby blocks, nearest first by Manhattan distance. A candidate must lie in loaded
 * chunks inside the build height and world border, rest on a sturdy top face, keep fluid out of
 * the feet and head blocks, not stand in fire, and leave the body's box free of collisions.
 */
package com.velnelia.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class ChronoSafeTeleport {
    /**
     * Reach of findSafePosition: 8 blocks sideways and 16 up or down, since a saved point may hang
     * in the air above the ground it belongs to.
     */
    private static final int HORIZONTAL = 8, VERTICAL = 16;

    private ChronoSafeTeleport() {
    }

    /** A standing spot for a player-sized body near target, or null when none qualifies. */
    public static Vec3 findSafePosition(ServerLevel level, Vec3 target) {
        return search(level, target, EntityType.PLAYER.getDimensions(), HORIZONTAL, VERTICAL);
    }

    /**
     * The first candidate within horizontal blocks on x and z and vertical on y where a body of
     * the given size stands safely, or null.
     */
    public static Vec3 search(ServerLevel level, Vec3 target, EntityDimensions size, int horizontal, int vertical) {
        // The exact point wins when it is already safe, so a careful caller keeps its own x and z.
        if (safe(level, target, size)) return target;
        for (BlockPos pos : BlockPos.withinManhattan(BlockPos.containing(target), horizontal, vertical, horizontal)) {
            Vec3 place = Vec3.atBottomCenterOf(pos);
            if (safe(level, place, size)) return place;
        }
        return null;
    }

    private static boolean safe(ServerLevel level, Vec3 feet, EntityDimensions size) {
        BlockPos pos = BlockPos.containing(feet);
        // Feet exactly on a block top stand on the block below; feet inside a block (a slab, for
        // example) stand on that block.
        BlockPos below = feet.y - pos.getY() < 1.0E-5 ? pos.below() : pos;
        if (!level.isInWorldBounds(below) || !level.hasChunkAt(below) || !level.hasChunkAt(pos.above())
                || !level.getWorldBorder().isWithinBounds(pos)) return false;
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && level.getFluidState(pos).isEmpty() && level.getFluidState(pos.above()).isEmpty()
                && !level.getBlockState(pos).is(BlockTags.FIRE)
                && level.noCollision(size.makeBoundingBox(feet));
    }
}
