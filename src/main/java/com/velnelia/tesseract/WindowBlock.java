/*
 * Declares a block that is never rendered as a model and that creates a FutureWindow block entity
 * for each placed block.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class WindowBlock extends Block implements EntityBlock {
    public WindowBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A new FutureWindow is made for every placement, given the block's own position and
        // state.
        return new FutureWindow(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE means the world renderer draws no model for this block.
        return RenderShape.INVISIBLE;
    }
}
