/*
 * Stand-in for Minecraft 1.21.1's Targeting, holding only what the mod calls.
 */
package net.minecraft.world.entity;

public interface Targeting {
    LivingEntity getTarget();
}
