/*
 * Stand-in for Minecraft 1.21.1's Difficulty, holding only what the mod calls.
 */
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() {
        return ordinal();
    }
}
