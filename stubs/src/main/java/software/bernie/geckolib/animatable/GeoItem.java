/*
 * Stand-in for GeckoLib's GeoItem, holding only what the mod calls.
 */
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends SingletonGeoAnimatable {
    /** Hands the item's renderer provider to the client; an item without one gives nothing. */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
