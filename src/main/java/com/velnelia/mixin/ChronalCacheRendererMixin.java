/*
 * Wraps the shulker model draw inside the shulker box renderer. Boxes whose block is the Chronal
 * Cache get a tint that changes over time, and every other box goes through the unchanged call.
 * The tint is recomputed on each frame from game time plus partial tick, so nothing is kept
 * between frames.
 */
package com.velnelia.mixin;

import com.velnelia.tesseract.GridBlocks;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.ShulkerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.ShulkerBoxRenderer;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Tints shulker boxes that are Chronal Caches with a hue shifting between gold and cyan. */
@Mixin(ShulkerBoxRenderer.class)
abstract class ChronalCacheRendererMixin {

    @WrapOperation(
            method = "render(Lnet/minecraft/world/level/block/entity/ShulkerBoxBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/ShulkerModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V")
    )
    private void velnelia$color(ShulkerModel model, PoseStack pose, VertexConsumer consumer,
                                  int light, int overlay, Operation<Void> original,
                                  ShulkerBoxBlockEntity boxEntity,
                                  float partialTick, PoseStack poseStack, MultiBufferSource source,
                                  int packedLight, int packedOverlay) {
        // Plain boxes and boxes without a level keep the original call. The level check guards the
        // getGameTime call below.
        if (!boxEntity.getBlockState().is(GridBlocks.CHRONAL_CACHE.get()) || boxEntity.getLevel() == null) {
            original.call(model, pose, consumer, light, overlay);
            return;
        }
        // t runs from 0 to 1. The sine advances 0.085 radians per tick, so one cycle takes about
        // 74 ticks. The position remainder, between -70 and 70, offsets the phase so that
        // neighbouring caches do not pulse together.
        double t = 0.5 + 0.5 * Math.sin((boxEntity.getLevel().getGameTime() + (double) partialTick) * 0.085
                + (boxEntity.getBlockPos().asLong() % 71));
        // At t = 0 the channels are FF, D3, 3C; at t = 1 they are 66, DE, FF. Values in between
        // are truncated by the int cast.
        int r = (int) (0xFF - 0x99 * t);
        int g = (int) (0xD3 + 0x0B * t);
        int b = (int) (0x3C + 0xC3 * t);
        int tint = 0xFF000000 | (r << 16) | (g << 8) | b;
        // The five-argument overload takes the tint as opaque ARGB and replaces the wrapped
        // four-argument call instead of delegating to original.
        model.renderToBuffer(pose, consumer, light, overlay, tint);
    }
}
