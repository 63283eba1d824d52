/*
 * After LevelChunk.setBlockState returns on the client, checks the returned previous state and the
 * new state against the time bridge block. If either matches, it calls
 * GridVisuals.bridgeBlockChanged with the level and position, which covers both placement and
 * removal.
 */
package com.velnelia.mixin;

import com.velnelia.client.GridVisuals;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBridgeBlock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client, tells the grid visuals whenever a chunk block change places or removes a time bridge block.
 */
@Mixin(LevelChunk.class)
public abstract class GridBridgeBlockChangeMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void velnelia$refreshBridge(BlockPos pos, BlockState state, boolean moving,
            CallbackInfoReturnable<BlockState> cir) {
        BlockState old = cir.getReturnValue();
        // A null previous state means the call changed nothing, so nothing is reported. Chunks on
        // the server fail the ClientLevel test.
        if (old != null && ((LevelChunk) (Object) this).getLevel() instanceof ClientLevel level) {
            // The bridge block is fetched only after a client change is confirmed, and the one
            // reference serves both checks.
            GridBridgeBlock bridge = GridBlocks.TIME_BRIDGE.get();
            if (old.is(bridge) || state.is(bridge)) {
                GridVisuals.bridgeBlockChanged(level, pos);
            }
        }
    }
}
