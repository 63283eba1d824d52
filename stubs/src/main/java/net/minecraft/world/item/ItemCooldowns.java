/*
 * Stand-in for Minecraft 1.21.1's ItemCooldowns, holding only what the mod calls.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** A player's item cooldowns, counted in its own ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = endTicks.get(item);
        return end != null && end > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        endTicks.put(item, tickCount + ticks);
    }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
