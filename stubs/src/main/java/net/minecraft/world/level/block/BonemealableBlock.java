/*
 * Stand-in for Minecraft 1.21.1's BonemealableBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
