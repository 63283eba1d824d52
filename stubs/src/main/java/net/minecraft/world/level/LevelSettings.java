/*
 * Stand-in for Minecraft 1.21.1's LevelSettings, holding only what the mod calls.
 */
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules) {
}
