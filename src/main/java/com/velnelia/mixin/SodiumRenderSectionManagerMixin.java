/*
 * Forces Sodium to rebuild its visible-section graph whenever the horizon bounds used for grid
 * portal rendering change between frames. Each manager remembers the last bounds it saw and
 * compares them at the start of every prepared frame.
 */
package com.velnelia.mixin;

import com.velnelia.client.GridPortalRendering;
import com.velnelia.client.HorizonBounds;

import java.util.Objects;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class SodiumRenderSectionManagerMixin {
    @Shadow
    public abstract void markGraphDirty();

    @Unique
    private HorizonBounds velnelia$lastHorizon;

    @Inject(method = "prepareFrame(Lorg/joml/Vector3dc;)V", at = @At("HEAD"))
    private void velnelia$invalidateOnHorizonChange(Vector3dc cameraPosition, CallbackInfo ci) {
        HorizonBounds horizon = GridPortalRendering.horizonBounds();
        // Objects.equals treats two nulls as equal, so having no horizon before and none now
        // requests no rebuild.
        if (!Objects.equals(velnelia$lastHorizon, horizon)) {
            // Stored before marking, so a later frame with the same bounds does nothing.
            velnelia$lastHorizon = horizon;
            markGraphDirty();
        }
    }
}
