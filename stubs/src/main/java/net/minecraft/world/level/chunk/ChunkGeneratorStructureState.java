/*
 * Stand-in for Minecraft 1.21.1's ChunkGeneratorStructureState, holding only what the mod calls.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

/** What a generator prepared for a level: its random state and seed (the stand-in places no structures). */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
    }
}
