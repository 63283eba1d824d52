/*
 * Runs random block ticks at the local ChronalRates rate: the whole part of the rate gives that
 * many random ticks, the fraction one more with that chance, so a slowed block usually skips its
 * tick and a hastened one ticks several times.
 */
package com.velnelia.mixin;

import com.velnelia.temporal.ChronalRates;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerLevel.class)
public abstract class ChronalRandomTickMixin {
    @WrapOperation(
        method = "tickChunk",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;randomTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)V"
        )
    )
    private void velnelia$randomTickAtRate(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            Operation<Void> original) {
        double rate = ChronalRates.randomBlockRate(level, pos, state);
        int ticks = (int) rate + (random.nextDouble() < rate - (int) rate ? 1 : 0);
        // Each extra tick sees the state the previous one left, and stops once it no longer ticks.
        for (int i = 0; i < ticks && state.isRandomlyTicking(); i++) {
            original.call(state, level, pos, random);
            state = level.getBlockState(pos);
        }
    }
}
