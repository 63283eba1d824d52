/*
 * Stand-in for GeckoLib's GeoRenderProvider, holding only what the mod calls.
 */
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface GeoRenderProvider {
    BlockEntityWithoutLevelRenderer getGeoItemRenderer();
}
