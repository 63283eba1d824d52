/*
 * Stand-in for Iron's Spells's AbstractMagicProjectile, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.entity.spells;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A spell projectile flying straight at getSpeed() blocks per tick; it checks its path for hits before each step. */
public abstract class AbstractMagicProjectile extends Projectile {
    protected float damage;

    protected AbstractMagicProjectile(EntityType<? extends AbstractMagicProjectile> type, Level level) {
        super(type, level);
    }

    public abstract float getSpeed();

    public abstract void trailParticles();

    public abstract void impactParticles(double x, double y, double z);

    public abstract Optional<Holder<SoundEvent>> getImpactSound();

    public boolean collidesWithBlocks() {
        return true;
    }

    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }

    /** Launches along the direction at the projectile's speed. */
    public void shoot(Vec3 rotation) {
        setDeltaMovement(rotation.normalize().scale(getSpeed()));
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) handleHitDetection();
        if (isRemoved()) return;
        setPos(position().add(getDeltaMovement()));
        if (level().isClientSide) trailParticles();
    }

    /** The first block (when it collides with blocks) or entity on this tick's path gets hit. */
    public void handleHitDetection() {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = null;
        if (collidesWithBlocks()) {
            BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (block.getType() != HitResult.Type.MISS) {
                hit = block;
                to = block.getLocation();
            }
        }
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1), this::canHitEntity);
        if (entity != null) hit = entity;
        if (hit != null) onHit(hit);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        Vec3 at = hit.getLocation();
        impact(at.x, at.y, at.z);
        discard();
    }

    /** Impact effects at the hit; discards the projectile when asked (a piercing one stays). */
    protected void consumeEntityImpact(EntityHitResult hit, boolean discard) {
        Vec3 at = hit.getLocation();
        impact(at.x, at.y, at.z);
        if (discard) discard();
    }

    private void impact(double x, double y, double z) {
        impactParticles(x, y, z);
        getImpactSound().ifPresent(sound -> level().playSound(null, x, y, z, sound.value(), SoundSource.NEUTRAL, 1.0F, 1.0F));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        damage = tag.getFloat("Damage");
    }
}
