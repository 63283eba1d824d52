/*
 * Stand-in for GeckoLib's SingletonGeoAnimatable, holding only what the mod calls.
 */
package software.bernie.geckolib.animatable;

/** An animatable with one instance for many uses (an item); its animation state is shared. */
public interface SingletonGeoAnimatable extends GeoAnimatable {
}
