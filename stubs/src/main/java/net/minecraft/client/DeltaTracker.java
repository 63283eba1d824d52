/*
 * Stand-in for Minecraft 1.21.1's DeltaTracker, holding only what the mod calls.
 */
package net.minecraft.client;

/** The fraction of the current tick elapsed at this frame. */
@FunctionalInterface
public interface DeltaTracker {
    /** runsNormally: false gives the value that keeps moving while the game is paused. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
