/*
 * Renders the Rift Creator sword with GeckoLib from its rift_creator assets: geometry, the
 * animation file GeckoLib asks for (the item drives no animation) and textures/item/rift_creator.png.
 */
package com.velnelia.client.equipment;

import com.velnelia.item.RiftCreatorItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class RiftCreatorRenderer extends GeoItemRenderer<RiftCreatorItem> {
    public RiftCreatorRenderer() {
        super(new ClockworkGeoModel<>("rift_creator", "textures/item/rift_creator.png"));
    }
}
