/*
 * A hostile copy of a player: it wears the skin of its skin owner, synced to clients for the
 * renderer, and configure can also give it the source's handedness and gear. A plain echo hunts
 * one player in melee and vanishes in a burst when its lifetime runs out or that player is gone.
 * Subclasses (decoys, branch doubles) replace the behaviour through the tickEcho hook, which runs
 * on both sides at the start of every AI step, and through their own goals. Echoes are not saved;
 * a subclass that is re-enables saving and restores the skin owner itself.
 */
package com.velnelia.entity;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A copy of a player wearing that player's skin. */
public class PlayerEchoEntity extends PathfinderMob {
    /** Radius searched for summons to dismiss. */
    private static final double SUMMON_RANGE = 64.0;

    private static final EntityDataAccessor<Optional<UUID>> SKIN_OWNER =
            SynchedEntityData.defineId(PlayerEchoEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /** The player a plain echo hunts. */
    private UUID hunted;
    /** Ticks a plain echo has left; -1 without a limit. */
    private int lifetime = -1;

    public PlayerEchoEntity(EntityType<? extends PlayerEchoEntity> type, Level level) {
        super(type, level);
    }

    /** Player-like base values, with some armour of the echo's own. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /**
     * Turns this into an echo of {@code source} hunting {@code target} for the given ticks; with
     * {@code copyGear} it also wears copies of the source's equipment, which it never drops.
     */
    public void configure(ServerPlayer source, ServerPlayer target, int ticks, boolean copyGear) {
        setSkinOwner(source);
        setLeftHanded(source.getMainArm() == HumanoidArm.LEFT);
        if (copyGear) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItemSlot(slot, source.getItemBySlot(slot).copy());
                setDropChance(slot, 0.0F);
            }
        }
        hunted = target.getUUID();
        lifetime = ticks;
        setTarget(target);
    }

    public void setSkinOwner(Player player) {
        entityData.set(SKIN_OWNER, Optional.of(player.getUUID()));
    }

    /** The player whose skin it wears; null when none. */
    public UUID getSkinOwner() {
        return entityData.get(SKIN_OWNER).orElse(null);
    }

    /** Sets the skin owner by id, for echoes loaded from NBT. */
    public void restoreSkinOwner(UUID owner) {
        entityData.set(SKIN_OWNER, Optional.ofNullable(owner));
    }

    /** Unsummons every Iron's summon this echo called up. */
    public void dismissSummons() {
        level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(SUMMON_RANGE),
                entity -> entity instanceof IMagicSummon summon && summon.getSummoner() == this)
                .forEach(entity -> ((IMagicSummon) entity).onUnSummon());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN_OWNER, Optional.empty());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, true));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        tickEcho();
        if (!isRemoved()) super.aiStep();
    }

    /**
     * The per-tick behaviour hook, called on both sides. A plain echo keeps to its hunted player
     * and vanishes when its time is up or that player is dead or gone.
     */
    protected void tickEcho() {
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        Player prey = hunted == null ? null : level.getPlayerByUUID(hunted);
        if (prey == null || !prey.isAlive() || lifetime >= 0 && --lifetime <= 0) {
            TemporalBlink.deathFx(this);
            discard();
            return;
        }
        if (getTarget() != prey) setTarget(prey);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
