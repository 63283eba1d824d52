/*
 * Stand-in for Minecraft 1.21.1's Holder, holding only what the mod calls.
 */
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A value, possibly bound to a registry key (Reference) or free-standing (Direct). */
public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    default boolean is(TagKey<T> tag) { return false; }
    default boolean is(ResourceKey<T> key) { return unwrapKey().filter(key::equals).isPresent(); }
    default boolean is(ResourceLocation id) { return unwrapKey().filter(k -> k.location().equals(id)).isPresent(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A registry entry; its tags are the owner registry's tag lists that contain it. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public boolean is(TagKey<T> tag) { return owner.getTagOrEmpty(tag).contains(this); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
