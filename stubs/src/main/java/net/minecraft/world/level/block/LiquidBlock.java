/*
 * Stand-in for Minecraft 1.21.1's LiquidBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A fluid source block (the stand-in has no flowing levels). */
public class LiquidBlock extends Block {
    private final FluidState fluid = new FluidState(this);

    public LiquidBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return fluid;
    }
}
