/*
 * Stand-in for Minecraft 1.21.1's Stat, holding only what the mod calls.
 */
package net.minecraft.stats;

/** One counted statistic: a type and the value it counts (e.g. BLOCK_MINED of stone). */
public record Stat<T>(StatType<T> type, T value) {
    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
}
