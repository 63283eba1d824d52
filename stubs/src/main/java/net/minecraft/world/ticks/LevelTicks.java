/*
 * Stand-in for Minecraft 1.21.1's LevelTicks, holding only what the mod calls.
 */
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** The level's queue of scheduled block ticks; the server level runs the due ones on each tick. */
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

    /**
     * Runs every tick due by gameTime, by trigger time, then priority, then scheduling order. Each
     * leaves the queue before it runs, so one scheduled while running waits for a later tick.
     */
    public void tick(long gameTime, BiConsumer<BlockPos, T> ticker) {
        List<ScheduledTick<T>> due = ticks.stream().filter(t -> t.triggerTick() <= gameTime)
                .sorted(Comparator.comparingLong(ScheduledTick<T>::triggerTick).thenComparing(ScheduledTick::priority)
                        .thenComparingLong(ScheduledTick::subTickOrder)).toList();
        ticks.removeAll(due);
        due.forEach(t -> ticker.accept(t.pos(), t.type()));
    }
}
