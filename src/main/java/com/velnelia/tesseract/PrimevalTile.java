/*
 * Defines a tile block whose state has a MASK value from 0 to 2 and a SLICK flag. SLICK switches
 * the block's friction to a fixed 0.91. A glass tile also hides any face it shares with a
 * neighbouring tile of the same block that has an equal MASK.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

final class PrimevalTile extends Block {
	static final IntegerProperty MASK = IntegerProperty.create("mask", 0, 2);
	static final BooleanProperty SLICK = BooleanProperty.create("slick");

	private final boolean glass;

	PrimevalTile(BlockBehaviour.Properties properties) {
		this(properties, false);
	}

	PrimevalTile(BlockBehaviour.Properties properties, boolean glass) {
		super(properties);
		this.glass = glass;
		// Each new tile starts with MASK 0 and not slick, whichever constructor built it.
		registerDefaultState(defaultBlockState().setValue(MASK, 0).setValue(SLICK, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(MASK, SLICK);
	}

	@Override
	public float getFriction(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
		// When SLICK is false, the friction set in the block properties applies unchanged.
		return state.getValue(SLICK) ? 0.91F : super.getFriction(state, level, pos, entity);
	}

	@Override
	protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
		// Since && binds tighter than ||, a non-glass tile or a mismatched neighbour still falls
		// back to the parent's culling check.
		return glass && adjacent.is(this) && adjacent.getValue(MASK).equals(state.getValue(MASK))
				|| super.skipRendering(state, adjacent, side);
	}
}
