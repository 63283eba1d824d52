/*
 * Declares a see-through block with the same REVERSED and FIXED properties as the frame block, so
 * GridLayout.phaseState can set them on field states too.
 */
package com.velnelia.tesseract;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/// Transparent field block sharing the frame's phase properties.
final class GridFieldBlock extends TransparentBlock {
	GridFieldBlock(Properties properties) {
		super(properties);
		// Unlike the frame, the field's default state is reversed.
		registerDefaultState(defaultBlockState()
			.setValue(GridFrameBlock.REVERSED, true)
			.setValue(GridFrameBlock.FIXED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(GridFrameBlock.REVERSED, GridFrameBlock.FIXED);
	}
}
