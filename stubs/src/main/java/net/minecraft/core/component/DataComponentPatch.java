/*
 * Stand-in for Minecraft 1.21.1's DataComponentPatch, holding only what the mod calls.
 */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Changes to a set of components: a value to set, or empty to remove. */
public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = changes; }

    public static Builder builder() { return new Builder(); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return changes.entrySet(); }
    public boolean isEmpty() { return changes.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.changes.equals(changes); }
    @Override public int hashCode() { return changes.hashCode(); }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) { changes.put(type, Optional.of(value)); return this; }
        public <T> Builder remove(DataComponentType<T> type) { changes.put(type, Optional.empty()); return this; }
        /**
         * Map.copyOf keeps no order, so entrySet may list changes in any order; Minecraft's patch
         * keeps them in the order they were first set.
         */
        public DataComponentPatch build() { return new DataComponentPatch(Map.copyOf(changes)); }
    }
}
