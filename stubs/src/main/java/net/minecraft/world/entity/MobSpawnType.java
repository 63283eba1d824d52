/*
 * Stand-in for Minecraft 1.21.1's MobSpawnType, holding only what the mod calls.
 */
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, MOB_SUMMONED
}
