/*
 * Registers sky and fog effects for the two branch dimensions, one instance each, differing only
 * in the colour the fog is pulled towards: warm for the past branch and blue for the future
 * branch.
 */
package com.velnelia.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/** Sky and fog effects for the past and future branch dimensions, tinted by era. */
public final class BranchSky {
    private BranchSky() {
    }

    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("velnelia", "past_branch"), new EraEffects(true));
        event.register(ResourceLocation.fromNamespaceAndPath("velnelia", "future_branch"), new EraEffects(false));
    }

    private static final class EraEffects extends DimensionSpecialEffects {
        private final Vec3 tint;

        private EraEffects(boolean past) {
            // Clouds at height 135, ground present, normal sky, no forced bright lightmap and no
            // constant ambient light.
            super(135, true, DimensionSpecialEffects.SkyType.NORMAL, false, false);
            tint = past ? new Vec3(0.89, 0.46, 0.21) : new Vec3(0.25, 0.55, 1.0);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fog, float daylight) {
            // Mixes the fog 44% towards the era tint, then scales it by daylight: full strength at
            // daylight 1 and 17% at daylight 0.
            return fog.lerp(tint, 0.44).scale(0.17 + 0.83 * daylight);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            // Never reports thick local fog at any column.
            return false;
        }
    }
}
