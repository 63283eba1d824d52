/*
 * Stand-in for Minecraft 1.21.1's ModelManager, holding only what the mod calls.
 */
package net.minecraft.client.resources.model;

/** Holder of baked models; none are baked in the stand-in. */
public class ModelManager {
}
