/*
 * Client-side counterpart to the fold in AxisBlackHoleMixin. It applies only while foldedAt is not
 * negative. During a fold it swaps the hole's swirling beam render type for a translucent one. It
 * also shrinks the second translate offset to zero on the same timeline of a 30-tick hold and an
 * 18-tick sink, using partialTick for smooth frames.
 */
package com.velnelia.mixin;

import com.velnelia.axis.PortalBlackHole;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;
import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHoleRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = BlackHoleRenderer.class, remap = false)
abstract class AxisBlackHoleRendererMixin {
    /**
     * The render method descriptor shared by both injections.
     */
    private static final String RENDER = "render(Lio/redspace/ironsspellbooks/entity/spells/black_hole/BlackHole;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    /** Swaps the energy-swirl beam for a translucent render type while the
     * hole is folding into a portal. */
    @WrapOperation(method = RENDER, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/RenderType;energySwirl(Lnet/minecraft/resources/ResourceLocation;FF)Lnet/minecraft/client/renderer/RenderType;"))
    private RenderType velnelia$keepBeamColor(ResourceLocation texture, float offsetX,
            float offsetY, Operation<RenderType> energySwirl, BlackHole hole, float yaw,
            float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Outside a fold, the original energy-swirl call runs with its arguments unchanged.
        if (((PortalBlackHole) hole).velnelia$foldedAt() >= 0L) {
            return RenderType.entityTranslucent(texture);
        }
        return energySwirl.call(texture, offsetX, offsetY);
    }

    /** Shrinks the render offset toward zero as the fold completes. */
    @ModifyArgs(method = RENDER, at = @At(value = "INVOKE",
        target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(DDD)V", ordinal = 1))
    private void velnelia$landAtSurface(Args args, BlackHole hole, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int light) {
        long started = ((PortalBlackHole) hole).velnelia$foldedAt();
        if (started < 0L) return;
        // Adding partialTick places the frame between ticks, keeping motion smooth.
        double age = hole.level().getGameTime() - started + partialTick;
        // Example: at age 39, (39 - 30) / 18 = 0.5, so each offset is halved; from age 48 on, all
        // offsets are zero.
        double surface = 1.0 - Math.clamp((age - PortalBlackHole.CHARGE_TICKS) / PortalBlackHole.FALL_TICKS, 0.0, 1.0);
        /* Scale the offset uniformly on all three axes. */
        for (int i = 0; i < 3; i++) {
            args.set(i, (Double) args.get(i) * surface);
        }
    }
}
