/*
 * Lets falling blocks carry time sand. When a falling block places itself, TimeSandBlocks.landed
 * may mark the landing so the block keeps falling; when it breaks into an item instead, the item
 * comes from TimeSandBlocks.droppedStack, which restores a carried block entity's data, and the
 * plain item drops only when that stack is empty. Factory opens the private constructor that
 * TimeSandBlocks uses to start a fall without placing anything.
 */
package com.velnelia.mixin;

import com.velnelia.temporal.TimeSandBlocks;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FallingBlockEntity.class)
public abstract class TimeSandFallingBlockMixin {
    /**
     * tick places the block with this single setBlock call; only a successful placement on the
     * server is reported.
     */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"))
    private boolean velnelia$landed(Level level, BlockPos pos, BlockState state, int flags,
                                    Operation<Boolean> original) {
        boolean placed = original.call(level, pos, state, flags);
        if (placed && level instanceof ServerLevel server) {
            TimeSandBlocks.landed(server, pos, (FallingBlockEntity) (Object) this);
        }
        return placed;
    }

    /**
     * Every item drop in tick (timed out, placement refused, no room to land) goes through here.
     */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/item/FallingBlockEntity;spawnAtLocation(Lnet/minecraft/world/level/ItemLike;)Lnet/minecraft/world/entity/item/ItemEntity;"))
    private ItemEntity velnelia$drop(FallingBlockEntity self, ItemLike item, Operation<ItemEntity> original) {
        ItemStack carried = TimeSandBlocks.droppedStack(self, item);
        return carried.isEmpty() ? original.call(self, item) : self.spawnAtLocation(carried);
    }

    @Mixin(FallingBlockEntity.class)
    public interface Factory {
        @Invoker("<init>")
        static FallingBlockEntity velnelia$create(Level level, double x, double y, double z, BlockState state) {
            throw new AssertionError();
        }
    }
}
