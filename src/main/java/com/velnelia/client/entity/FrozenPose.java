/*
 * A snapshot of the animation state vanilla-style renderers read from a living entity: view yaw
 * and pitch, body and head yaw, limb swing, attack swing and age, as they stood when taken. render
 * writes the snapshot onto an entity, the one it was taken from or another of the same kind used
 * as a model, as both its previous-tick and current values, runs the draw, then puts back every
 * value it changed, even if the draw throws.
 */
package com.velnelia.client.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;

/** An entity's pose at one moment, to draw it again later. */
public final class FrozenPose {
    private final float yaw;
    private final float pitch;
    private final float bodyYaw;
    private final float headYaw;
    private final float attack;
    private final float limbSpeed;
    private final float limbPosition;
    private final int age;

    private FrozenPose(LivingEntity entity) {
        this.yaw = entity.getYRot();
        this.pitch = entity.getXRot();
        this.bodyYaw = entity.yBodyRot;
        this.headYaw = entity.yHeadRot;
        this.attack = entity.attackAnim;
        this.limbSpeed = entity.walkAnimation.speed();
        this.limbPosition = entity.walkAnimation.position();
        this.age = entity.tickCount;
    }

    public static FrozenPose of(LivingEntity entity) {
        return new FrozenPose(entity);
    }

    /**
     * Draws the entity in this pose. partialTick is the one the draw renders with: the limb
     * position is set so that, read at that partial tick, it is the captured one. The body, head,
     * attack and limb values apply only to a living entity.
     */
    public void render(Entity entity, float partialTick, Runnable draw) {
        float ownYaw = entity.getYRot(), ownYawO = entity.yRotO;
        float ownPitch = entity.getXRot(), ownPitchO = entity.xRotO;
        int ownAge = entity.tickCount;
        LivingEntity living = entity instanceof LivingEntity alive ? alive : null;
        // Body, old body, head, old head, attack, old attack, old limb speed, limb speed, position.
        float[] own = living == null ? null : new float[] {living.yBodyRot, living.yBodyRotO,
                living.yHeadRot, living.yHeadRotO, living.attackAnim, living.oAttackAnim,
                living.walkAnimation.speed(0.0F), living.walkAnimation.speed(), living.walkAnimation.position()};
        try {
            entity.setYRot(yaw);
            entity.yRotO = yaw;
            entity.setXRot(pitch);
            entity.xRotO = pitch;
            entity.tickCount = age;
            if (living != null) {
                living.yBodyRot = living.yBodyRotO = bodyYaw;
                living.yHeadRot = living.yHeadRotO = headYaw;
                living.attackAnim = living.oAttackAnim = attack;
                // position(partial) reads position - speed * (1 - partial).
                walk(living.walkAnimation, limbSpeed, limbSpeed, limbPosition + limbSpeed * (1.0F - partialTick));
            }
            draw.run();
        } finally {
            entity.setYRot(ownYaw);
            entity.yRotO = ownYawO;
            entity.setXRot(ownPitch);
            entity.xRotO = ownPitchO;
            entity.tickCount = ownAge;
            if (living != null) {
                living.yBodyRot = own[0];
                living.yBodyRotO = own[1];
                living.yHeadRot = own[2];
                living.yHeadRotO = own[3];
                living.attackAnim = own[4];
                living.oAttackAnim = own[5];
                walk(living.walkAnimation, own[6], own[7], own[8]);
            }
        }
    }

    /**
     * Sets a walk state through its only mutator: update(target, 1) moves the old speed to the
     * previous speed, sets the speed to the target and adds it to the position, so three updates
     * land old speed, speed and position where wanted.
     */
    private static void walk(WalkAnimationState walk, float speedOld, float speed, float position) {
        walk.update(position - speedOld - speed - walk.position(), 1.0F);
        walk.update(speedOld, 1.0F);
        walk.update(speed, 1.0F);
    }
}
