/*
 * After every block state change in a chunk on a server level, notifies the chronal rate, time
 * sand and grid portal systems of the old and new states at that position.
 */
package com.velnelia.mixin;

import com.velnelia.temporal.ChronalRates;
import com.velnelia.temporal.TimeSandBlocks;
import com.velnelia.tesseract.GridPortalTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class ChronalBlockReplacementMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void velnelia$clearShard(BlockPos pos, BlockState state, boolean moving,
            CallbackInfoReturnable<BlockState> callback) {
        // The return value is the previous state. Vanilla returns null when nothing changed, so
        // no-op writes are skipped.
        BlockState old = callback.getReturnValue();
        if (old == null || !(((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level)) return;
        // Rate data is dropped only when the block type changes. A property-only change keeps it,
        // while the other two hooks still hear about it.
        if (!old.is(state.getBlock())) ChronalRates.removeBlock(level, pos);
        TimeSandBlocks.changed(level, pos, old, state);
        GridPortalTravel.blockChanged(level, pos, old, state);
    }
}
