/*
 * Stateless block entity of the FORTHCOMING_GATE_VISUAL type, which GridBlocks binds to the
 * forthcoming gate block.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ForthcomingGateVisual extends BlockEntity {
	public ForthcomingGateVisual(BlockPos pos, BlockState state) {
		super(GridBlocks.FORTHCOMING_GATE_VISUAL.get(), pos, state);
	}
}
