/*
 * Stand-in for Minecraft 1.21.1's SharedConstants, holding only what the mod calls.
 */
package net.minecraft;

import net.minecraft.server.packs.PackType;

public class SharedConstants {
    /** Minecraft 1.21.1: resource pack format 34, data pack format 48. */
    private static final WorldVersion CURRENT = type -> type == PackType.CLIENT_RESOURCES ? 34 : 48;

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
