/*
 * Stand-in for Minecraft 1.21.1's FluidState, holding only what the mod calls.
 */
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a block, known by the block it makes on its own (water for water); EMPTY is no fluid. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    private final Block legacyBlock;

    public FluidState(Block legacyBlock) {
        this.legacyBlock = legacyBlock;
    }

    public boolean isEmpty() {
        return legacyBlock == null;
    }

    /** The block this fluid makes when placed on its own; air for no fluid. */
    public BlockState createLegacyBlock() {
        return legacyBlock == null ? Blocks.AIR.defaultBlockState() : legacyBlock.defaultBlockState();
    }
}
