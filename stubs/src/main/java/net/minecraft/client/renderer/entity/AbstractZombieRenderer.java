/*
 * Stand-in for Minecraft 1.21.1's AbstractZombieRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

public abstract class AbstractZombieRenderer<T extends Zombie, M extends ZombieModel<T>> extends HumanoidMobRenderer<T, M> {
    private static final ResourceLocation ZOMBIE_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    /**
     * Unlike the game's constructor, this takes no inner or outer armour model and adds no armour
     * layer.
     */
    protected AbstractZombieRenderer(EntityRendererProvider.Context context, M model) {
        super(context, model, 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie zombie) {
        return ZOMBIE_LOCATION;
    }
}
