/*
 * Stand-in for Minecraft 1.21.1's WorldOptions, holding only what the mod calls.
 */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
