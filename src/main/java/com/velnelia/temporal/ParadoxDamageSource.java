/*
 * Builds the damage source of a paradox blast: the spell's own damage source with the paradox
 * flash (or whatever stood in for it) as the direct entity and the caster as the cause, so the hit
 * counts as that spell's school damage dealt by the caster.
 */
package com.velnelia.temporal;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ParadoxDamageSource {
    private ParadoxDamageSource() {
    }

    public static DamageSource of(Entity direct, LivingEntity owner, AbstractSpell spell) {
        return spell.getDamageSource(direct, owner);
    }
}
