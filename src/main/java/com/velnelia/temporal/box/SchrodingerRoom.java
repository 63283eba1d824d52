/*
 * Generates a randomized jumping course of seven platforms in one cell of a large grid and tests a
 * player's position against it. origin places the cell, and build clears the cell's volume and
 * lays the platforms chosen by route. The exit position build returns is what hasFallen and
 * reachedExit measure the player against.
 */
package com.velnelia.temporal.box;

import com.velnelia.tesseract.GridBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Builds and checks the platform course inside one Schrodinger cell. */
final class SchrodingerRoom {
    /** One platform of the route. */
    record Platform(int x, int y, int z, int depth, int width) {
        /**
         * Exclusive end along z; the next platform starts one gap after it.
         */
        int end() {
            return z + depth;
        }
    }

    private static final int FLOOR_Y = 72;
    private static final int ROOM_SPACING = 1024;
    private static final int CENTER_X = 6;
    private static final int UPDATE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private SchrodingerRoom() {
    }

    /** Deterministic origin for a cell in the Schrodinger grid (2048 cells per row). */
    static BlockPos origin(int slot) {
        // Cells sit only at negative x. For slot 2049, the column is 2049 % 2048 + 1 = 2, so x =
        // -2048, and the row is 1, so z = 32 + 1024 = 1056.
        return new BlockPos(
                -ROOM_SPACING * (1 + slot % 2048),
                FLOOR_Y,
                32 + ROOM_SPACING * (slot / 2048));
    }

    /** Entry platform standing position. */
    static BlockPos start(BlockPos origin) {
        return origin.offset(CENTER_X, 1, 1);
    }

    static boolean hasFallen(ServerPlayer player, BlockPos exit) {
        // A player counts as fallen when more than nine blocks below the exit, 22 blocks off the
        // exit's center in x, or 30 blocks off a point 13 blocks before the exit in z.
        return player.getY() < exit.getY() - 9.0D
                || Math.abs(player.getX() - (exit.getX() + 0.5D)) >= 22.0D
                || Math.abs(player.getZ() - (exit.getZ() - 13.0D)) >= 30.0D;
    }

    static boolean reachedExit(ServerPlayer player, BlockPos exit) {
        Vec3 portal = Vec3.atBottomCenterOf(exit);
        double height = player.getY() - portal.y;
        // The player must be inside a small box around the exit's bottom center, reaching up to
        // just over two blocks above it.
        return Math.abs(player.getX() - portal.x) < 0.95D
                && Math.abs(player.getZ() - portal.z) < 0.65D
                && height >= -0.1D && height < 2.25D;
    }

    /** Clears one cell and places its platforms. Returns the exit standing position. */
    static BlockPos build(ServerLevel level, BlockPos origin, RandomSource random) {
        // Clears a 13 by 15 by 36 box starting four blocks below the origin. Only non-air blocks
        // are set, which avoids needless updates.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(0, -4, 0), origin.offset(12, 10, 35))) {
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_FLAGS);
            }
        }

        BlockState chronal = GridBlocks.FRAME.get().defaultBlockState();
        Platform[] route = route(random);
        for (Platform platform : route) {
            // Platforms are centered on x: for width 3 the left edge is x - 1, and for width 1 it
            // is x itself.
            int left = platform.x() - (platform.width() - 1) / 2;
            for (int z = platform.z(); z < platform.end(); z++) {
                for (int x = left; x < left + platform.width(); x++) {
                    level.setBlock(origin.offset(x, platform.y(), z), chronal, UPDATE_FLAGS);
                }
            }
        }
        Platform last = route[route.length - 1];
        // The exit stands one block above the last platform and one block into it.
        return origin.offset(last.x(), last.y() + 1, last.z() + 1);
    }

    /** Shuffles the six jumps into a random route of seven platforms, starting and ending on wide ones. */
    static Platform[] route(RandomSource random) {
        Platform[] route = new Platform[7];
        route[0] = new Platform(CENTER_X, 0, 0, 4, 3);
        int[] rises = {0, 1, 0, -1, 1, 0};
        // Picks which of the first five jumps lands on a platform two deep instead of one.
        int extendedLanding = 1 + random.nextInt(5);
        for (int jump = 0; jump < rises.length; jump++) {
            // An in-place Fisher-Yates shuffle done as the jumps are made: each jump takes a
            // random remaining rise, and the displaced rise moves into the used slot.
            int pick = jump + random.nextInt(rises.length - jump);
            int rise = rises[pick];
            rises[pick] = rises[jump];
            // Gaps of 3 and double sideways steps occur only on flat or downward jumps, which
            // keeps rising jumps shorter.
            int gap = rise <= 0 && random.nextBoolean() ? 3 : 2;
            int side = (rise <= 0 && gap == 2 && random.nextBoolean() ? 2 : 1) * (random.nextBoolean() ? 1 : -1);
            Platform previous = route[jump];
            // Flipping the step keeps platform centers within 3 to 9. From x 9, a +2 step becomes
            // -2 and lands on x 7.
            if (previous.x() + side < 3 || previous.x() + side > 9) {
                side = -side;
            }
            boolean last = jump == rises.length - 1;
            int depth = last ? 3 : (jump + 1 == extendedLanding ? 2 : 1);
            route[jump + 1] = new Platform(previous.x() + side, previous.y() + rise,
                    previous.end() + gap, depth, last ? 3 : 1);
        }
        return route;
    }
}
