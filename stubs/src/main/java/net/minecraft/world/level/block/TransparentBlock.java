/*
 * Stand-in for Minecraft 1.21.1's TransparentBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties properties) {
        super(properties);
    }

    /** Faces between two blocks of the same kind are not drawn. */
    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
        return adjacent.is(this) || super.skipRendering(state, adjacent, side);
    }
}
