/*
 * Stand-in for Minecraft 1.21.1's HolderLookup, holding only what the mod calls.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A HolderGetter over one registry (see Registry.asLookup). */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** Access to registries while saving and loading; RegistryAccess is the one implementation. */
    interface Provider {
        <T> HolderLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);
    }
}
