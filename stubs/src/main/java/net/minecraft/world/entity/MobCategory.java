/*
 * Stand-in for Minecraft 1.21.1's MobCategory, holding only what the mod calls.
 */
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, MISC
}
