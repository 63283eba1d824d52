/*
 * Stand-in for Minecraft 1.21.1's MappedRegistry, holding only what the mod calls.
 */
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/** Entries by id, by key, by value and by numeric id (registration order), plus tag lists. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Adds an entry; an id may be registered only once. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // Unlike the game's MappedRegistry, this one is never frozen, so register still adds
        // entries after startup instead of throwing.
        if (byLocation.containsKey(entryKey.location()))
            throw new IllegalStateException("Duplicate registration in " + key.location() + ": " + entryKey.location());
        Holder.Reference<T> holder = new Holder.Reference<>(this, entryKey, value);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        byId.add(holder);
        return holder;
    }

    /** Makes lookups of the old id find the entry registered under the new one. */
    public void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }
    private Holder.Reference<T> find(ResourceLocation id) {
        Holder.Reference<T> h = byLocation.get(id);
        return h != null || !aliases.containsKey(id) ? h : byLocation.get(aliases.get(id));
    }

    /** Replaces the members of a tag. */
    public void bindTag(TagKey<T> tag, List<? extends Holder<T>> members) { tags.put(tag, new ArrayList<>(members)); }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : find(id);
        return h == null ? null : h.value();
    }
    @Override public T get(ResourceKey<T> entryKey) { return entryKey == null ? null : get(entryKey.location()); }
    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) { return Optional.ofNullable(find(entryKey.location())); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }
    @Override public Set<ResourceLocation> keySet() { return new LinkedHashSet<>(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> h : byId) out.add(new AbstractMap.SimpleImmutableEntry<>(h.key(), h.value()));
        return out;
    }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }
    /** A bound tag's members, else the tag as the data files on the classpath define it. */
    @Override public List<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> bound = tags.get(tag);
        // For a tag that was never bound, the game returns an empty list; this stub builds the
        // members through TagLoader instead.
        return bound != null ? bound : TagLoader.resolve(this, tag);
    }
    @Override public int getId(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? -1 : byId.indexOf(h);
    }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
