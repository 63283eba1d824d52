/*
 * Stand-in for Minecraft 1.21.1's LevelStem, holding only what the mod calls.
 */
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as datapacks declare it: its type and its chunk generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
}
