/*
 * Stand-in for Minecraft 1.21.1's DifficultyInstance, holding only what the mod calls.
 */
package net.minecraft.world;

/** The difficulty in effect at a place. */
public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
    }

    public Difficulty getDifficulty() {
        return base;
    }
}
