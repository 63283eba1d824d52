/*
 * A boss part placed from the boss's feet and its side. It is pickable only in certain boss states
 * and forwards every hit to the boss, passing itself as the struck part. It has no synced or saved
 * state of its own, and nothing about it is stored.
 */
package com.velnelia.entity;

import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.PrimevalArena;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One side's mask part of a {@link GridBoss} in the Primeval arena. It can be
 * picked only while the boss is hosted, alive and climbing or vulnerable, and
 * hands all damage to the boss.
 */
final class PrimevalMaskPart extends PartEntity<GridBoss> {
    private final Direction side;

    PrimevalMaskPart(GridBoss boss, Direction side) {
        super(boss);
        this.side = side;
    }

    void followParent() {
        GridBoss boss = getParent();
        Vec3 feet = boss.position();
        Vec3 center = PrimevalArena.maskAt(feet, side);
        // setPos rebuilds the box from the entity's default size, so the mask box must be set
        // afterwards or it would be overwritten.
        this.setPos(center.x, center.y, center.z);
        this.setBoundingBox(PrimevalArena.maskBounds(feet, side));
    }

    @Override
    public boolean isPickable() {
        GridBoss boss = getParent();
        // When this is false, ray picks pass through the part, so blows reach the mask only while
        // the boss is hosted, alive, and climbing or vulnerable.
        return GridBossArenas.hosts(boss) && boss.isAlive()
                && (boss.primevalClimbing() || boss.vulnerable());
    }

    @Override
    public boolean is(Entity entity) {
        // Treating the parent as the same entity lets checks made against the boss also match this
        // part.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The parent boss decides whether and how much damage is taken.
        return getParent().hurtPrimeval(source, amount, this);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
