/*
 * Stand-in for Minecraft 1.21.1's WorldVersion, holding only what the mod calls.
 */
package net.minecraft;

import net.minecraft.server.packs.PackType;

/** The game version's data: here only the pack format numbers. */
public interface WorldVersion {
    int getPackVersion(PackType type);
}
