/*
 * A skeleton built like PhasingEnderman: a PhasingCore on two synced keys (face and walking flag)
 * places it on grid faces, supplies its bounding box away from the floor and, inside the grid
 * dimension, keeps it at shooting distance from its target in place of vanilla travel. The
 * weapon goal vanilla picks for the held item (bow or melee) does the fighting on both sides of
 * the grid. The core's state rides along with the vanilla NBT.
 */
package com.velnelia.entity;

import com.velnelia.temporal.worldstop.WorldStopExempt;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.tesseract.PrimevalArena;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A skeleton that walks the faces of grid rooms through a {@link PhasingCore} in hold-range mode. */
public final class PhasingSkeleton extends AbstractSkeleton implements PhasingMob, WorldStopExempt {
    /** The face it stands on; DOWN, the default, keeps the vanilla box. */
    private static final EntityDataAccessor<Direction> GRID_FACE =
            SynchedEntityData.defineId(PhasingSkeleton.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Boolean> GRID_WALKING =
            SynchedEntityData.defineId(PhasingSkeleton.class, EntityDataSerializers.BOOLEAN);

    private final PhasingCore core = new PhasingCore(
            this, PhasingCore.Style.HOLD_RANGE, GRID_FACE, GRID_WALKING);

    public PhasingSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(GRID_FACE, Direction.DOWN)
                .define(GRID_WALKING, false);
    }

    @Override
    protected void registerGoals() {
        // The bow or melee goal is added by vanilla whenever the held weapon is reassessed.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public PhasingCore phasingCore() {
        return core;
    }

    @Override
    public void markFromRift() {
        core.fromRift = true;
    }

    @Override
    protected AABB makeBoundingBox() {
        // The core is still null while the superclass constructor builds the first box.
        if (core != null && core.face() != Direction.DOWN) {
            return core.bounds();
        }
        return super.makeBoundingBox();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key.equals(GRID_FACE)) {
            this.setBoundingBox(this.makeBoundingBox());
        }
    }

    @Override
    public void travel(Vec3 vec3) {
        // Inside the grid the core moves it, except once dead or inside a Primeval arena.
        if (!GridSpace.insideDimension(this) || !this.isAlive()
                || PrimevalArena.at(this.level(), this.position()) != null) {
            super.travel(vec3);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }

    @Override
    protected SoundEvent getStepSound() {
        return SoundEvents.SKELETON_STEP;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            this.core.clientTick();
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        this.core.serverTick();
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return super.canAttack(target) && PhasingCore.huntable(target);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return ChronomalMob.is(other) || super.isAlliedTo(other);
    }

    @Override
    protected void tickDeath() {
        if (this.deathTime == 0) {
            TemporalBlink.deathFx(this);
        }
        super.tickDeath();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        this.core.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.core.load(tag);
    }
}
