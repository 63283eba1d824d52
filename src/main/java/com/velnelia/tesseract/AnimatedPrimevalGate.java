/*
 * Block form of the past's boss gate: it builds on GridBossGate with the flag true, and each
 * placed gate gets a PrimevalGateVisual block entity.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The past's boss gate, drawn by a {@link PrimevalGateVisual} block entity. */
final class AnimatedPrimevalGate extends GridBossGate implements EntityBlock {
    AnimatedPrimevalGate(BlockBehaviour.Properties properties) {
        // The forthcoming gate passes false here; only this flag and the block entity type differ.
        super(properties, true);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PrimevalGateVisual(pos, state);
    }
}
