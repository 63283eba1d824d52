/*
 * Stand-in for Minecraft 1.21.1's GoalSelector, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Goals by priority (lower first); a goal starts only if no running goal sharing a flag outranks it. */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    /** A full pass re-evaluates which goals run; otherwise only goals wanting every tick are ticked. */
    public void tick(boolean full) {
        if (full) {
            for (Entry e : List.copyOf(goals)) if (e.running && !e.goal.canContinueToUse()) e.stop();
            for (Entry e : List.copyOf(goals)) {
                if (e.running || !canReplaceAll(e) || !e.goal.canUse()) continue;
                for (Entry other : goals) if (other.running && shareFlag(other, e)) other.stop();
                e.running = true;
                e.goal.start();
            }
        }
        for (Entry e : List.copyOf(goals)) if (e.running && (full || e.goal.requiresUpdateEveryTick())) e.goal.tick();
    }

    private boolean canReplaceAll(Entry e) {
        for (Entry other : goals)
            if (other != e && other.running && shareFlag(other, e) && (other.priority <= e.priority || !other.goal.isInterruptable())) return false;
        return true;
    }
    private static boolean shareFlag(Entry a, Entry b) { return !Collections.disjoint(a.goal.getFlags(), b.goal.getFlags()); }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;
        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
        void stop() { running = false; goal.stop(); }
    }
}
