/*
 * Stand-in for Minecraft 1.21.1's MoverType, holding only what the mod calls.
 */
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER
}
