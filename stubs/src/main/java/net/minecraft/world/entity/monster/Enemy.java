/*
 * Stand-in for Minecraft 1.21.1's Enemy, holding only what the mod calls.
 */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
