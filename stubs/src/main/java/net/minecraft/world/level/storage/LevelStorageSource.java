/*
 * Stand-in for Minecraft 1.21.1's LevelStorageSource, holding only what the mod calls.
 */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    /** One world's save. The stand-in keeps it in memory: saved data tags by dimension and name. */
    public static class LevelStorageAccess {
        private final Map<ResourceKey<Level>, Map<String, CompoundTag>> savedData = new HashMap<>();

        /** levelId names the save; the in-memory stand-in does not use it. */
        public LevelStorageAccess(String levelId) {
        }

        public Map<String, CompoundTag> savedData(ResourceKey<Level> dimension) {
            return savedData.computeIfAbsent(dimension, key -> new HashMap<>());
        }
    }
}
