/*
 * Stand-in for Iron's Spells's DamageSources, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    /**
     * Hurts a living target; spell damage is scaled by 2 - the target's resistance to the spell's school
     * (1.0 keeps it, 2.0 cancels it). False when the target is not living or the hurt did not land.
     */
    public static boolean applyDamage(Entity target, float amount, DamageSource source) {
        if (!(target instanceof LivingEntity living)) return false;
        if (source instanceof SpellDamageSource spellSource && spellSource.spell().getSchoolType() != null) {
            SchoolType school = spellSource.spell().getSchoolType();
            amount *= (float) Math.max(0.0, 2.0 - school.getResistanceFor(living));
        }
        return living.hurt(source, amount);
    }
}
