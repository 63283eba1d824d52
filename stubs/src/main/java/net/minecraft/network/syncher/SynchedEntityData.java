/*
 * Stand-in for Minecraft 1.21.1's SynchedEntityData, holding only what the mod calls.
 */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/** The synched values of one entity, keyed by accessor id; set() notifies the entity on change. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean dirty;

    SynchedEntityData(Entity entity, Map<Integer, DataItem<?>> items) { this.entity = entity; this.items = items; }

    /** Ids continue from the nearest superclass that already defined some, as per class. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int next = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer count = ID_COUNTS.get(c);
            if (count != null) { next = count; break; }
        }
        // No upper bound is checked here, whereas Minecraft throws once an id passes 254.
        ID_COUNTS.put(owner, next + 1);
        return serializer.createAccessor(next);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.id());
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity.getClass().getName());
        return item;
    }

    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() { return dirty; }

    static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.putIfAbsent(key.id(), new DataItem<>(key, value)) != null)
                throw new IllegalArgumentException("Duplicate data id " + key.id() + " for " + entity.getClass().getName());
            return this;
        }

        /**
         * Gaps in the defined ids are accepted here, whereas Minecraft's build throws when an id
         * below the highest is undefined.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
