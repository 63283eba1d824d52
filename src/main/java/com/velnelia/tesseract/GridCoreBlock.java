/*
 * The stasis and tachyon core blocks. Each carries a GridCoreGlow block entity, which registers
 * the core's field with ChronalRates while it is loaded; GridBlocks.coreKind tells the two blocks
 * apart.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A core block whose block entity makes it a time field. */
public final class GridCoreBlock extends Block implements EntityBlock {
    public GridCoreBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GridCoreGlow(pos, state);
    }
}
