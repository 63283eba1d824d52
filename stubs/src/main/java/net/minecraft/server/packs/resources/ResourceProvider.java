/*
 * Stand-in for Minecraft 1.21.1's ResourceProvider, holding only what the mod calls.
 */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** Opens the resource; FileNotFoundException when there is none at that location. */
    InputStream open(ResourceLocation location) throws IOException;
}
