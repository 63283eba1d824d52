/*
 * Stand-in for Minecraft 1.21.1's RandomState, holding only what the mod calls.
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The per-level generation randomness; the stand-in has no noise, so it keeps the seed and an empty climate sampler. */
public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
