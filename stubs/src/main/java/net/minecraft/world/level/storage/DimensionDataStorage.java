/*
 * Stand-in for Minecraft 1.21.1's DimensionDataStorage, holding only what the mod calls.
 */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name. save() writes dirty entries as tags into the given map, which outlives the level. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Map<String, CompoundTag> saved, HolderLookup.Provider registries) {
        this.saved = saved;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? factory.deserializer().apply(tag.copy(), registries) : factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                saved.put(name, data.save(new CompoundTag(), registries));
                data.setDirty(false);
            }
        });
    }
}
