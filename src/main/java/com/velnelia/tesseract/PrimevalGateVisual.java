/*
 * Block entity of the primeval gate visual type; clients receive its data through the block entity
 * data packet built from it.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity for the primeval gate visual; sends its data to clients in an update packet. */
public final class PrimevalGateVisual extends BlockEntity {
    /**
     * Always uses the PRIMEVAL_GATE_VISUAL type, whatever the position or state.
     */
    public PrimevalGateVisual(BlockPos pos, BlockState state) {
        super(GridBlocks.PRIMEVAL_GATE_VISUAL.get(), pos, state);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
