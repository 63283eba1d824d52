/*
 * Filters terrain sections during Sodium's section collection against the current horizon bounds.
 * Each collector reads the bounds once when it is built and reuses them for every visit, so one
 * traversal never mixes two different bounds. The flags passed to visit are rewritten before the
 * method body sees them.
 */
package com.velnelia.mixin;

import com.velnelia.client.GridPortalRendering;
import com.velnelia.client.HorizonBounds;
import com.velnelia.client.SodiumHorizonCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
    targets = "net.caffeinemc.mods.sodium.client.render.chunk.lists.SectionCollector",
    remap = false
)
public abstract class SodiumSectionCollectorMixin {
    @Unique
    private HorizonBounds velnelia$horizon;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void velnelia$captureHorizon(CallbackInfo ci) {
        // Read at construction, so a bounds change during a traversal only affects the next
        // collector.
        velnelia$horizon = GridPortalRendering.horizonBounds();
    }

    @ModifyVariable(
        method = "visit(Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSection;I)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private int velnelia$skipTerrainOutsideRoom(
        int flags,
        @Coerce Object section
    ) {
        // @Coerce lets the section arrive as Object; the compat helper decides which flags remain,
        // and its return value replaces the first int argument of visit.
        return SodiumHorizonCompat.filterSectionFlags(
            velnelia$horizon,
            section,
            flags
        );
    }
}
