/*
 * A stationary, gravity-free sphere of dilated time: either accelerating or slowing, with a radius
 * around the centre of its box. GridExtremeBlock asks it whether it accelerates and whether it
 * reaches a block. Both values are synced and kept in NBT; the radius is held to MAX_RADIUS, the
 * reach GridExtremeBlock searches within.
 */
package com.velnelia.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A sphere of accelerated or slowed time. */
public final class TimeDilationFieldEntity extends Entity {
    /** Radius of a field with nothing stored. */
    private static final float DEFAULT_RADIUS = 6.0F;
    /** Largest radius; GridExtremeBlock only looks for fields within 9 blocks of a block. */
    private static final float MAX_RADIUS = 8.5F;

    private static final EntityDataAccessor<Boolean> ACCELERATING =
            SynchedEntityData.defineId(TimeDilationFieldEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(TimeDilationFieldEntity.class, EntityDataSerializers.FLOAT);

    public TimeDilationFieldEntity(EntityType<? extends TimeDilationFieldEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    /** True for a field that speeds time up, false for one that slows it. */
    public boolean isAccelerating() {
        return entityData.get(ACCELERATING);
    }

    /** Whether the sphere reaches into the box: its closest point lies within the radius. */
    public boolean intersects(AABB box) {
        float radius = entityData.get(RADIUS);
        return box.distanceToSqr(getBoundingBox().getCenter()) <= radius * radius;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ACCELERATING, false).define(RADIUS, DEFAULT_RADIUS);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("Accelerating", isAccelerating());
        tag.putFloat("Radius", entityData.get(RADIUS));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(ACCELERATING, tag.getBoolean("Accelerating"));
        if (tag.contains("Radius")) {
            entityData.set(RADIUS, Mth.clamp(tag.getFloat("Radius"), 0.0F, MAX_RADIUS));
        }
    }
}
