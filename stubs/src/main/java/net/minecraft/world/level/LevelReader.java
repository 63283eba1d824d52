/*
 * Stand-in for Minecraft 1.21.1's LevelReader, holding only what the mod calls.
 */
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}
