/*
 * Stand-in for Minecraft 1.21.1's SkinManager, holding only what the mod calls.
 */
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

/** No skins are downloaded: every profile shows its default skin. */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile.getId());
    }
}
