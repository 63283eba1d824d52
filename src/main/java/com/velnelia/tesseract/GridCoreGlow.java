/*
 * Keeps ChronalRates' core registry in step with this block entity's lifetime. It adds the
 * position with the block's core kind on load and removes the position on removal.
 */
package com.velnelia.tesseract;

import com.velnelia.temporal.ChronalRates;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Registers its core block with {@link ChronalRates} while loaded. */
public final class GridCoreGlow extends BlockEntity {
    @Override
    public void onLoad() {
        super.onLoad();
        // An entity already marked removed does not register a core.
        if (!isRemoved()) {
            ChronalRates.addCore(getLevel(), getBlockPos(), GridBlocks.coreKind(getBlockState()));
        }
    }

    @Override
    public void setRemoved() {
        ChronalRates.removeCore(getLevel(), getBlockPos());
        super.setRemoved();
    }

    public GridCoreGlow(BlockPos pos, BlockState state) {
        super(GridBlocks.CORE_TYPE.get(), pos, state);
    }
}
