/*
 * Stand-in for Minecraft 1.21.1's Camera, holding only what the mod calls.
 */
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position and orientation of the view; setup places it at the focused entity's eyes. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private Entity entity;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.entity = entity;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ())));
    }

    /** Yaw and pitch in degrees; the look vector follows Minecraft's convention (yaw 0 looks south, +Z). */
    protected void setRotation(float yRot, float xRot) {
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
        new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation, forwards);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
        blockPosition.set(position.x, position.y, position.z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Entity getEntity() {
        return entity;
    }
}
