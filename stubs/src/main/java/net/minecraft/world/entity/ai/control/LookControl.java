/*
 * Stand-in for Minecraft 1.21.1's LookControl, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head toward a wanted point, limited per tick; the body stays as it is. */
public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed = 10.0F, xMaxRotAngle = 40.0F;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10.0F, 40.0F); }
    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x; wantedY = y; wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        lookAtCooldown = 2;
    }

    public void tick() {
        // Once the cooldown runs out, this stub leaves the head where it is. Minecraft's turns the
        // head back toward the body, resets pitch, and keeps the head within its turn limit of the
        // body.
        if (lookAtCooldown <= 0) return;
        lookAtCooldown--;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Math.abs(dy) > 1.0E-5 || Math.abs(horizontal) > 1.0E-5) {
            float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
            float pitch = (float) -(Mth.atan2(dy, horizontal) * Mth.RAD_TO_DEG);
            mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
            mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
        }
    }
    protected static float rotateTowards(float from, float to, float maxDelta) {
        return from + Mth.clamp(Mth.wrapDegrees(to - from), -maxDelta, maxDelta);
    }
}
