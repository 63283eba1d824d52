/*
 * Stand-in for Minecraft 1.21.1's PackSource, holding only what the mod calls.
 */
package net.minecraft.server.packs.repository;

/** Where a pack comes from, and whether packs from there are enabled by default. */
public interface PackSource {
    PackSource BUILT_IN = () -> true;

    boolean shouldAddAutomatically();
}
