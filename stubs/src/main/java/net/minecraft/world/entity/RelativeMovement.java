/*
 * Stand-in for Minecraft 1.21.1's RelativeMovement, holding only what the mod calls.
 */
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT
}
