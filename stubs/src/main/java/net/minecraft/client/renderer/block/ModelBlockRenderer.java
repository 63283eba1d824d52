/*
 * Stand-in for Minecraft 1.21.1's ModelBlockRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer.block;

/** Only a mixin target here; block models are not tessellated in the stand-in. */
public class ModelBlockRenderer {
}
