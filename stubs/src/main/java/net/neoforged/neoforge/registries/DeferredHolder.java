/*
 * Stand-in for NeoForge 21.1's DeferredHolder, holding only what the mod calls.
 */
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry entry named ahead of registration; get() reads it from its registry once registered. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    private Registry<R> registry() {
        return (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
    }

    /** Throws while the entry is not registered yet. */
    @Override
    public R value() {
        Registry<R> registry = registry();
        R value = registry == null ? null : registry.get(key);
        if (value == null) throw new IllegalStateException("Registry entry not present: " + key.location());
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        return (T) value();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        Registry<R> registry = registry();
        return registry != null && registry.getHolder(key).map(h -> h.is(tag)).orElse(false);
    }

    @Override
    public boolean equals(Object o) {
        // In this stub, only another DeferredHolder with the same key is equal, while NeoForge's
        // holder also equals a vanilla reference holder for that key.
        return o instanceof DeferredHolder<?, ?> other && other.key == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key.location() + "}";
    }
}
