/*
 * Stand-in for Minecraft 1.21.1's TippableArrowRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.Arrow;

public class TippableArrowRenderer extends ArrowRenderer<Arrow> {
    /** The stand-in arrow carries no potion colour, so every arrow uses the plain texture. */
    private static final ResourceLocation NORMAL_ARROW =
            ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png");

    public TippableArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(Arrow arrow) {
        return NORMAL_ARROW;
    }
}
