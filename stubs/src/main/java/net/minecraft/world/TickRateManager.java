/*
 * Stand-in for Minecraft 1.21.1's TickRateManager, holding only what the mod calls.
 */
package net.minecraft.world;

/** Whether a level's game elements tick this tick; only freezing (/tick freeze) stops them. */
public class TickRateManager {
    private boolean frozen;

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean runsNormally() {
        return !frozen;
    }
}
