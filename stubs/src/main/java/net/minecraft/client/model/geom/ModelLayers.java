/*
 * Stand-in for Minecraft 1.21.1's ModelLayers, holding only what the mod calls.
 */
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation BOOK = main("book");
    public static final ModelLayerLocation CREEPER = main("creeper");
    public static final ModelLayerLocation ENDERMAN = main("enderman");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = layer("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = layer("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation SHULKER = main("shulker");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation ZOMBIE = main("zombie");

    private static ModelLayerLocation main(String name) {
        return layer(name, "main");
    }

    /**
     * Minecraft also registers each location and throws on a duplicate; this stub only builds it.
     */
    private static ModelLayerLocation layer(String name, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), layer);
    }
}
