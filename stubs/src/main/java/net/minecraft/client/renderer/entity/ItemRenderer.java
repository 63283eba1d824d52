/*
 * Stand-in for Minecraft 1.21.1's ItemRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer.entity;

/** Only a mixin target here; items are not drawn in the stand-in. */
public class ItemRenderer {
}
