/*
 * Stand-in for Minecraft 1.21.1's Input, holding only what the mod calls.
 */
package net.minecraft.client.player;

/** The local player's movement input for the current tick. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up, down, left, right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
