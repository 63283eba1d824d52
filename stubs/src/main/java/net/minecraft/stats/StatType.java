/*
 * Stand-in for Minecraft 1.21.1's StatType, holding only what the mod calls.
 */
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A family of statistics, one Stat per value (block mined, item used...). */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    public StatType(String name) { this.name = name; }

    /** The same Stat object every time for the same value. */
    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    @Override public String toString() { return name; }
}
