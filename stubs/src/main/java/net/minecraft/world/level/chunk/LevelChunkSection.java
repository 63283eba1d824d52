/*
 * Stand-in for Minecraft 1.21.1's LevelChunkSection, holding only what the mod calls.
 */
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states; the array is made on the first non-air write, null entries are air. */
public class LevelChunkSection {
    private BlockState[] states;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Returns the previous state. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return old;
            states = new BlockState[4096];
        }
        states[index(x, y, z)] = state.isAir() && state.is(Blocks.AIR) ? null : state;
        return old;
    }

    /** Whether any state in the section matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (states == null) return predicate.test(Blocks.AIR.defaultBlockState());
        for (BlockState state : states) {
            if (predicate.test(state == null ? Blocks.AIR.defaultBlockState() : state)) return true;
        }
        return false;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
