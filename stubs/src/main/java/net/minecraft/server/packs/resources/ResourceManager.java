/*
 * Stand-in for Minecraft 1.21.1's ResourceManager, holding only what the mod calls.
 */
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
}
