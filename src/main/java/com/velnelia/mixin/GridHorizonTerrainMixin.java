/*
 * Reads GridPortalRendering.horizonBounds once at the head of renderSectionLayer and shares it,
 * through a shared local, with a wrap around every CompiledSection.isEmpty call in that same
 * invocation. A section whose origin lies outside the bounds reports empty and is therefore not
 * drawn for that layer.
 */
package com.velnelia.mixin;

import com.velnelia.client.GridPortalRendering;
import com.velnelia.client.HorizonBounds;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the portal renderer reports horizon bounds, terrain sections outside those bounds are treated as empty
 * for the layer being rendered. Without bounds, rendering is untouched.
 */
@Mixin(LevelRenderer.class)
public abstract class GridHorizonTerrainMixin {

    @Inject(method = "renderSectionLayer", at = @At("HEAD"))
    private void velnelia$captureRoom(CallbackInfo callbackInfo,
                                         @Share("horizonBounds") LocalRef<HorizonBounds> bounds) {
        // Because the bounds are read once per layer pass, every section in the pass is tested
        // against the same bounds even if the renderer's value changes partway through.
        bounds.set(GridPortalRendering.horizonBounds());
    }

    /**
     * require = 0 lets the mixin apply without error if this isEmpty call is not found. The
     * captured bounds are then simply never used.
     */
    @WrapOperation(method = "renderSectionLayer", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$CompiledSection;isEmpty(Lnet/minecraft/client/renderer/RenderType;)Z"))
    private boolean velnelia$skipTerrainOutsideRoom(SectionRenderDispatcher.CompiledSection compiledSection,
                                                       RenderType renderType, Operation<Boolean> original,
                                                       @Local SectionRenderDispatcher.RenderSection renderSection,
                                                       @Share("horizonBounds") LocalRef<HorizonBounds> captured) {
        HorizonBounds bounds = captured.get();
        if (bounds != null) {
            BlockPos origin = renderSection.getOrigin();
            // The test uses the section's origin coordinates, and what counts as inside is decided
            // entirely by HorizonBounds.containsSection.
            if (!bounds.containsSection(origin.getX(), origin.getY(), origin.getZ())) return true;
        }
        // Sections inside the bounds, and every section when no bounds are set, report their real
        // emptiness.
        return original.call(compiledSection, renderType);
    }
}
