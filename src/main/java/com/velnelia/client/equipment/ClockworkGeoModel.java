/*
 * A GeckoLib model named by its asset name: geometry geo/<name>.geo.json and animations
 * animations/<name>.animation.json, with the texture at the given path, all in the velnelia
 * namespace. The items use it as it is; the entities' model adds to it.
 */
package com.velnelia.client.equipment;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class ClockworkGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation animation;
    private final ResourceLocation texture;

    /** texturePath is relative to the namespace, e.g. "textures/item/hourglass_book_model.png". */
    public ClockworkGeoModel(String assetName, String texturePath) {
        this.model = ResourceLocation.fromNamespaceAndPath("velnelia", "geo/" + assetName + ".geo.json");
        this.animation = ResourceLocation.fromNamespaceAndPath("velnelia",
                "animations/" + assetName + ".animation.json");
        this.texture = ResourceLocation.fromNamespaceAndPath("velnelia", texturePath);
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }
}
