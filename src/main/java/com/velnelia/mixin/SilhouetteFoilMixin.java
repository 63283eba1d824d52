/*
 * Strips the enchantment glint from item, armor and compass rendering when the buffer source is a
 * silhouette source. Each of the four foil-buffer getters is hooked at its head and funnels into
 * one shared helper. That helper either replaces the result with the plain buffer for the render
 * type or leaves vanilla to build its usual foil-combined consumer.
 */
package com.velnelia.mixin;

import com.velnelia.client.VanillaPhase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemRenderer.class)
public abstract class SilhouetteFoilMixin {
    @Inject(
        method = {"getFoilBuffer", "getFoilBufferDirect"},
        at = @At("HEAD"),
        cancellable = true
    )
    private static void velnelia$item(
        MultiBufferSource source,
        RenderType type,
        boolean item,
        boolean foil,
        CallbackInfoReturnable<VertexConsumer> cir
    ) {
        // getFoilBuffer and getFoilBufferDirect share this signature, so one handler covers both.
        velnelia$omitFoil(source, type, cir);
    }

    @Inject(
        method = "getArmorFoilBuffer",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void velnelia$armor(
        MultiBufferSource source,
        RenderType type,
        boolean foil,
        CallbackInfoReturnable<VertexConsumer> cir
    ) {
        velnelia$omitFoil(source, type, cir);
    }

    @Inject(
        method = "getCompassFoilBuffer",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void velnelia$compass(
        MultiBufferSource source,
        RenderType type,
        PoseStack.Pose pose,
        CallbackInfoReturnable<VertexConsumer> cir
    ) {
        velnelia$omitFoil(source, type, cir);
    }

    @Unique
    private static void velnelia$omitFoil(
        MultiBufferSource source,
        RenderType type,
        CallbackInfoReturnable<VertexConsumer> cir
    ) {
        // Any other source returns without touching cir, so normal rendering keeps its glint.
        if (source instanceof VanillaPhase.SilhouetteSource) {
            // The source's own buffer for the same render type draws the geometry unchanged but
            // without the glint layer, whether or not foil was requested.
            cir.setReturnValue(source.getBuffer(type));
        }
    }
}
