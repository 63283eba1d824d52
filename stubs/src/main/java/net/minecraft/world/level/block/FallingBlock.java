/*
 * Stand-in for Minecraft 1.21.1's FallingBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    protected FallingBlock(Properties properties) {
        super(properties);
    }

    /** A falling block can fall into air, replaceable blocks and fluids. */
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty();
    }
}
