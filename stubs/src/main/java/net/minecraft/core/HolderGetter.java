/*
 * Stand-in for Minecraft 1.21.1's HolderGetter, holding only what the mod calls.
 */
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Looks up registry entries by key. */
@FunctionalInterface
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
}
