/*
 * Stand-in for Iron's Spells's BlackHole, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.entity.spells.black_hole;

import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.registries.EntityRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A stationary sphere of radius getRadius() (its box is 2r wide and tall). Each tick it pulls nearby
 * entities toward its centre; every 10 ticks the pull also deals its damage and it breaks the blocks
 * inside (when its owner may grief). It disappears after its duration.
 */
public class BlackHole extends Projectile {
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(BlackHole.class, EntityDataSerializers.FLOAT);
    private float damage;
    private int duration = 400;

    public BlackHole(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public BlackHole(Level level, LivingEntity owner) {
        this(EntityRegistry.BLACK_HOLE.get(), level);
        setOwner(owner);
    }

    public float getRadius() { return entityData.get(DATA_RADIUS); }
    public void setRadius(float radius) { entityData.set(DATA_RADIUS, Math.max(0.5F, radius)); }
    public void setDamage(float damage) { this.damage = damage; }
    public void setDuration(int ticks) { this.duration = ticks; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RADIUS, 1.0F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        if (DATA_RADIUS.equals(key)) refreshDimensions();
        super.onSyncedDataUpdated(key);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(getRadius() * 2, getRadius() * 2);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        boolean pulse = tickCount % 10 == 0;
        Vec3 center = getBoundingBox().getCenter();
        handleGravity(center, getRadius(), pulse);
        if (pulse) handleSpellGriefing(getRadius(), center);
        if (tickCount > duration) discard();
    }

    /** Pulls every entity within radius toward the centre, harder when closer; damage hurts living ones. */
    protected void handleGravity(Vec3 center, float radius, boolean damage) {
        Entity owner = getOwner();
        for (Entity entity : level().getEntities(this, new AABB(center, center).inflate(radius), e -> e != owner && !e.isSpectator())) {
            Vec3 toCenter = center.subtract(entity.getBoundingBox().getCenter());
            double distance = toCenter.length();
            if (distance > radius || distance < 1.0E-4) continue;
            Vec3 pull = toCenter.normalize().scale(0.1 * (1.0 - distance / radius) + 0.02);
            entity.push(pull.x, pull.y, pull.z);
            entity.hurtMarked = true;
            if (damage && entity instanceof LivingEntity) {
                DamageSources.applyDamage(entity, this.damage, damageSources().indirectMagic(this, owner));
            }
        }
    }

    /** Removes breakable blocks inside the sphere. */
    protected void handleSpellGriefing(float radius, Vec3 center) {
        if (!EventHooks.canEntityGrief(level(), getOwner())) return;
        int r = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
            if (pos.getCenter().distanceToSqr(center) > radius * radius) continue;
            BlockState state = level().getBlockState(pos);
            if (!state.isAir() && state.getDestroySpeed(level(), pos) >= 0) level().removeBlock(pos, false);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Radius", getRadius());
        tag.putFloat("Damage", damage);
        tag.putInt("Duration", duration);
        tag.putInt("Age", tickCount);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setRadius(tag.getFloat("Radius"));
        damage = tag.getFloat("Damage");
        duration = tag.getInt("Duration");
        tickCount = tag.getInt("Age");
    }
}
