/*
 * Declares the Grid frame block and its two boolean block-state properties, which
 * GridLayout.phaseState later sets for phase, with both false by default. Placing the block by
 * hand derives REVERSED from the placer's horizontal facing and leaves FIXED false.
 */
package com.velnelia.tesseract;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/// Frame block of the Grid, carrying the reversed and fixed phase properties.
public final class GridFrameBlock extends Block {
	/**
	 * These property objects are shared with GridFieldBlock, so both blocks expose the same keys.
	 */
	public static final BooleanProperty REVERSED = BooleanProperty.create("reversed");
	public static final BooleanProperty FIXED = BooleanProperty.create("fixed");

	public GridFrameBlock(Properties properties) {
		super(properties);
		registerDefaultState(defaultBlockState().setValue(REVERSED, false).setValue(FIXED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(REVERSED, FIXED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Reversed when placed facing a negative direction.
		return defaultBlockState().setValue(REVERSED,
			context.getHorizontalDirection().getAxisDirection() == Direction.AxisDirection.NEGATIVE);
	}
}
