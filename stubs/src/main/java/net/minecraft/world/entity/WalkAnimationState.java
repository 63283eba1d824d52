/*
 * Stand-in for Minecraft 1.21.1's WalkAnimationState, holding only what the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

/** Limb swing state: speed eases toward a target, position accumulates speed. */
public class WalkAnimationState {
    private float speedOld, speed, position;

    public void update(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (Math.min(targetSpeed, 1.0F) - speed) * factor;
        position += speed;
    }
    public float speed() { return speed; }
    public float speed(float partial) { return Mth.lerp(partial, speedOld, speed); }
    public float position() { return position; }
    public float position(float partial) { return position - speed * (1.0F - partial); }
}
