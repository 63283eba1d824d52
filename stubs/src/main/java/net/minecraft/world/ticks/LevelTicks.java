/*
 * Stand-in for Minecraft 1.21.1's LevelTicks, holding only what the mod calls.
 */
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** The level's queue of scheduled block ticks. The stand-in server keeps it but never runs it. */
public class LevelTicks<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();
    private long subTick;

    /** A type already scheduled at the same position keeps its earlier entry, as in the game. */
    public void schedule(ScheduledTick<T> tick) {
        if (!hasScheduledTick(tick.pos(), tick.type())) {
            ticks.add(new ScheduledTick<>(tick.type(), tick.pos(), tick.triggerTick(), tick.priority(), subTick++));
        }
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return ticks.stream().anyMatch(t -> t.pos().equals(pos) && t.type() == type);
    }
}
