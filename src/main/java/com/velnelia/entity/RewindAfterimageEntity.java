/*
 * A still afterimage of a body at a past pose: configure puts it at a position and rotation, and
 * the server discards it once it has existed for lifetimeTicks, which subclasses may lengthen. It
 * neither collides, falls nor takes damage, and it is never saved, since it only shows a moment.
 */
package com.velnelia.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An afterimage standing at a recorded pose until its lifetime runs out. */
public class RewindAfterimageEntity extends Entity {
    /** Lifetime of a plain afterimage: one second. */
    private static final int LIFETIME_TICKS = 20;

    public RewindAfterimageEntity(EntityType<? extends RewindAfterimageEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    /** Ticks after which the afterimage is discarded. */
    public int lifetimeTicks() {
        return LIFETIME_TICKS;
    }

    /** Places the afterimage at a pose. */
    public void configure(double x, double y, double z, float yaw, float pitch) {
        moveTo(x, y, z, yaw, pitch);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && tickCount >= lifetimeTicks()) {
            discard();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
