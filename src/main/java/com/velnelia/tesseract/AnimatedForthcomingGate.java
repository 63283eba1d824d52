/*
 * Block form of the future's boss gate: it builds on GridBossGate with the flag false, and each
 * placed gate gets a ForthcomingGateVisual block entity.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The future's boss gate, drawn by a {@link ForthcomingGateVisual} block entity. */
final class AnimatedForthcomingGate extends GridBossGate implements EntityBlock {
    AnimatedForthcomingGate(BlockBehaviour.Properties properties) {
        // The primeval gate passes true here; only this flag and the block entity type differ.
        super(properties, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ForthcomingGateVisual(pos, state);
    }
}
