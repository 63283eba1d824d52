/*
 * Stand-in for Iron's Spells's SmallMagicArrow, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.entity.spells.small_magic_arrow;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.registries.EntityRegistry;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** The arrow of Arrow Volley: no gravity, deals its damage to the first entity hit. */
public class SmallMagicArrow extends AbstractMagicProjectile {
    public SmallMagicArrow(EntityType<? extends SmallMagicArrow> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public SmallMagicArrow(Level level, LivingEntity shooter) {
        this(EntityRegistry.SMALL_MAGIC_ARROW.get(), level);
        setOwner(shooter);
    }

    @Override
    public void shoot(Vec3 rotation) {
        super.shoot(rotation);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        DamageSources.applyDamage(hit.getEntity(), damage, SpellRegistry.ARROW_VOLLEY_SPELL.get().getDamageSource(this, getOwner()));
        consumeEntityImpact(hit, true);
    }

    @Override public float getSpeed() { return 1.2F; }
    /** Particles draw nothing in the stand-in. */
    @Override public void trailParticles() {}
    @Override public void impactParticles(double x, double y, double z) {}
    @Override public Optional<Holder<SoundEvent>> getImpactSound() { return Optional.empty(); }
}
