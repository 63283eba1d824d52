/*
 * Stand-in for Minecraft 1.21.1's IoSupplier, holding only what the mod calls.
 */
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Opens something (a resource stream) on demand. */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
