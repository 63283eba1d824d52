/*
 * Stand-in for Minecraft 1.21.1's Registry, holding only what the mod calls.
 */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry of values by id; MappedRegistry is the implementation. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Null when absent. */
    T get(ResourceLocation id);
    T get(ResourceKey<T> key);
    /** Null when the value is not registered. */
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Stream<Holder.Reference<T>> holders();
    List<Holder<T>> getTagOrEmpty(TagKey<T> tag);
    int getId(T value);
    T byId(int id);
    int size();

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    default boolean containsKey(ResourceLocation id) { return get(id) != null; }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }
    default Stream<T> stream() { return holders().map(Holder::value); }
    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }
    default HolderLookup<T> asLookup() { return this::getHolder; }
    /** Entries written as their id string. */
    default Codec<T> byNameCodec() {
        Registry<T> self = this;
        return new Codec<>() {
            @Override public <U> DataResult<U> encodeStart(DynamicOps<U> ops, T value) {
                ResourceLocation id = self.getKey(value);
                return id == null ? DataResult.error(() -> "Unknown entry in " + self.key().location() + ": " + value) : ResourceLocation.CODEC.encodeStart(ops, id);
            }
            @Override public <U> DataResult<T> parse(DynamicOps<U> ops, U input) {
                return ResourceLocation.CODEC.parse(ops, input).flatMap(id -> self.containsKey(id) ? DataResult.success(self.get(id))
                        : DataResult.error(() -> "Unknown id in " + self.key().location() + ": " + id));
            }
        };
    }

    /** Registers into a MappedRegistry (every registry here is one) and returns the value. */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }
}
