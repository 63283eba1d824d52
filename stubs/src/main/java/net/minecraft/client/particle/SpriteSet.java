/*
 * Stand-in for Minecraft 1.21.1's SpriteSet, holding only what the mod calls.
 */
package net.minecraft.client.particle;

/** The sprites of one particle type; no particle textures are loaded in the stand-in. */
public interface SpriteSet {
}
