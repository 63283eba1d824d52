/*
 * Stand-in for Minecraft 1.21.1's ItemInHandRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

/** Only a mixin target here; first-person hands are not drawn in the stand-in. */
public class ItemInHandRenderer {
}
