/*
 * A short-lived, gravity-free paradox visual. Each configure method picks a variant and a size and
 * fixes the game time at which the server discards it: a plain burst and the yellow-shift and blue
 * impact flashes last FLASH_TICKS, a frozen Primeval trap lasts until the time it is given (its
 * fight may discard it earlier) and a Schrodinger collapse until its cage has closed. Variant,
 * size and end time are synced for the client renderer and kept in NBT. Callers place it with its
 * visual centre CENTER_HEIGHT above its position.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoEntityTypeRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A paradox flash, trap marker or cage collapse that removes itself at a set game time. */
public final class TimeParadoxEntity extends Entity {
    /** What the visual shows; stored in synced data by ordinal. */
    public enum Variant { BURST, FROZEN, COLLAPSE, YELLOW_SHIFT, BLUE_IMPACT }

    /** Height of the visual centre above the entity position. */
    public static final double CENTER_HEIGHT = 0.6;
    /** Lifetime of the burst and flash variants. */
    private static final int FLASH_TICKS = 20;

    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(TimeParadoxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(TimeParadoxEntity.class, EntityDataSerializers.FLOAT);
    /** Game time at which the server discards it; 0 until configured, so a bare one vanishes. */
    private static final EntityDataAccessor<Long> ENDS_AT =
            SynchedEntityData.defineId(TimeParadoxEntity.class, EntityDataSerializers.LONG);

    public TimeParadoxEntity(EntityType<? extends TimeParadoxEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    /** A blue impact flash of size 1 centred on the point. */
    public static void spawnBlueImpact(ServerLevel level, Vec3 center) {
        spawnBlueImpact(level, center, 1.0F);
    }

    /** A blue impact flash of the given size centred on the point. */
    public static void spawnBlueImpact(ServerLevel level, Vec3 center, float scale) {
        TimeParadoxEntity impact = ChronoEntityTypeRegistry.TIME_PARADOX.get().create(level);
        if (impact == null) return;
        impact.set(Variant.BLUE_IMPACT, scale, level.getGameTime() + FLASH_TICKS);
        impact.setPos(center.add(0.0, -CENTER_HEIGHT, 0.0));
        level.addFreshEntity(impact);
    }

    /** A plain paradox burst. */
    public void configure(float size) {
        set(Variant.BURST, size, level().getGameTime() + FLASH_TICKS);
    }

    /** A frozen paradox that stays until the given game time. */
    public void configureFrozen(float size, long untilGameTime) {
        set(Variant.FROZEN, size, untilGameTime);
    }

    /** A cage collapse that lasts until the cage has closed. */
    public void configureCollapse(float size, long closedAtGameTime) {
        set(Variant.COLLAPSE, size, closedAtGameTime);
    }

    /** The marker flashed at both ends of a yellow-shift swap. */
    public void configureYellowShift() {
        set(Variant.YELLOW_SHIFT, 1.0F, level().getGameTime() + FLASH_TICKS);
    }

    private void set(Variant variant, float size, long endsAt) {
        entityData.set(VARIANT, variant.ordinal());
        entityData.set(SIZE, size);
        entityData.set(ENDS_AT, endsAt);
    }

    public Variant variant() {
        return Variant.values()[Math.clamp(entityData.get(VARIANT), 0, Variant.values().length - 1)];
    }

    public float size() {
        return entityData.get(SIZE);
    }

    public long endsAt() {
        return entityData.get(ENDS_AT);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && level().getGameTime() >= endsAt()) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VARIANT, Variant.BURST.ordinal()).define(SIZE, 1.0F).define(ENDS_AT, 0L);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Variant", entityData.get(VARIANT));
        tag.putFloat("Size", size());
        tag.putLong("EndsAt", endsAt());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        set(Variant.values()[Math.clamp(tag.getInt("Variant"), 0, Variant.values().length - 1)],
                tag.getFloat("Size"), tag.getLong("EndsAt"));
    }
}
