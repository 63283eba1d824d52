/*
 * Stand-in for Minecraft 1.21.1's DefaultPlayerSkin, holding only what the mod calls.
 */
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** The skin a player has when no other is known: wide Steve or slim Alex, chosen by the UUID. */
public class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    private static final PlayerSkin ALEX = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM);

    public static PlayerSkin get(UUID id) {
        return (id.hashCode() & 1) == 0 ? STEVE : ALEX;
    }
}
