/*
 * Stand-in for NeoForge 21.1's FMLEnvironment, holding only what the mod calls.
 */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side this process runs as; the start sets it before constructing mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
