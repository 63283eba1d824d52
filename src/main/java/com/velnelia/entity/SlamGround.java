/*
 * Finds the floor under a column for ground slams by scanning downward from a few blocks above a
 * base height to 8 blocks below it. It returns the top of the first collision shape that has open
 * space directly above it. onSurface reuses the scan but caps its start near the victim's feet, so
 * a ceiling overhead is not mistaken for the floor, then checks the victim's height against that
 * floor.
 */
package com.velnelia.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Floor scanning used by ground slams. */
public final class SlamGround {
    /** Blocks scanned above the base height. */
    public static final int UP = 4;

    /** Blocks scanned below the base height. */
    public static final int DOWN = 8;

    private SlamGround() {}

    /** The top of the highest floor with open space above it in the scan; NaN if there is no floor. */
    public static double surfaceY(BlockGetter level, int x, int z, double baseY) {
        // For a base height of 64.0 the scan covers y 68 down to 56.
        return surfaceY(level, x, z, baseY, Mth.floor(baseY) + UP);
    }

    private static double surfaceY(BlockGetter level, int x, int z, double baseY, int top) {
        int bottom = Mth.floor(baseY) - DOWN;
        // The block just above the top is checked first, so a solid block at the top itself only
        // counts as floor when the space above it is clear.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top + 1, z);
        boolean spaceAbove = level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty();
        for (int y = top; y >= bottom; y--) {
            cursor.setY(y);
            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (shape.isEmpty()) {
                spaceAbove = true;
                continue;
            }
            double height = y + shape.max(Direction.Axis.Y);
            // Heights above top + 1 are rejected, for example a 1.5-tall collision shape in the
            // top block. A solid block under another solid block clears spaceAbove and is skipped.
            if (spaceAbove && height <= top + 1) return height;
            spaceAbove = false;
        }
        return Double.NaN;
    }

    /** Elevation in both directions against one scanned floor; false when there is no floor. */
    public static boolean onSurface(Entity victim, double baseY, double maxAbove) {
        // A start no higher than floor(feet + 0.6) keeps blocks above the victim out of the scan.
        int top = Math.min(Mth.floor(baseY) + UP, Mth.floor(victim.getY() + 0.6));
        double ground = surfaceY(victim.level(), Mth.floor(victim.getX()),
                Mth.floor(victim.getZ()), baseY, top);
        if (Double.isNaN(ground)) return false;
        double above = victim.getY() - ground;
        // A victim at Y 65.2 over a floor at 64.0 is 1.2 above, which passes when maxAbove is at
        // least 1.2; up to 0.6 below the floor is also accepted.
        return above >= -0.6 && above <= maxAbove;
    }
}
