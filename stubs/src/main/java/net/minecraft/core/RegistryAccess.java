/*
 * Stand-in for Minecraft 1.21.1's RegistryAccess, holding only what the mod calls.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Finds a registry by its key. */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    @Override default <E> HolderLookup<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return this.<E>registryOrThrow(key).asLookup(); }

    /**
     * The given registries (e.g. the data-driven ones a server loads), falling back to the
     * static registries in BuiltInRegistries.REGISTRY.
     */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(Iterable<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key);
            if (r == null) r = BuiltInRegistries.REGISTRY.get(key.location());
            return Optional.ofNullable((Registry<E>) r);
        }
    }
}
