/*
 * Stand-in for Iron's Spells's EarthquakeAoe, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.entity.spells;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.registries.EntityRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A shaking circle of radius getRadius() on the ground: every 10 ticks each living entity in it is hit and slowed. */
public class EarthquakeAoe extends Projectile {
    private float radius = 3.0F;
    private float damage;
    private int duration = 200;

    public EarthquakeAoe(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public EarthquakeAoe(Level level) {
        this(EntityRegistry.EARTHQUAKE_AOE.get(), level);
    }

    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setDamage(float damage) { this.damage = damage; }
    public void setDuration(int ticks) { this.duration = ticks; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount % 10 == 0) {
            AABB area = new AABB(getX() - radius, getY() - 1, getZ() - radius, getX() + radius, getY() + 2, getZ() + radius);
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, area,
                    e -> e != getOwner() && e.distanceToSqr(getX(), e.getY(), getZ()) <= radius * radius)) {
                applyEffect(target);
            }
        }
        if (tickCount > duration) discard();
    }

    public void applyEffect(LivingEntity target) {
        DamageSources.applyDamage(target, damage, SpellRegistry.EARTHQUAKE_SPELL.get().getDamageSource(this, getOwner()));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Radius", radius);
        tag.putFloat("Damage", damage);
        tag.putInt("Duration", duration);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        radius = tag.getFloat("Radius");
        damage = tag.getFloat("Damage");
        duration = tag.getInt("Duration");
    }
}
