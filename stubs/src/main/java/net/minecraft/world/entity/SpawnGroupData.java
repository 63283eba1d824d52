/*
 * Stand-in for Minecraft 1.21.1's SpawnGroupData, holding only what the mod calls.
 */
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
