/*
 * Stand-in for Minecraft 1.21.1's StatsCounter, holding only what the mod calls.
 */
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

/** Counts per statistic; unseen statistics count 0. */
public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void setValue(Player player, Stat<?> stat, int value) { values.put(stat, value); }
    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }
}
