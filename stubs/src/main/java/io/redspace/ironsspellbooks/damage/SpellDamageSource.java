/*
 * Stand-in for Iron's Spells's SpellDamageSource, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Damage dealt by a spell, typed with its school's damage type (plain magic when that type is not registered). */
public class SpellDamageSource extends DamageSource {
    private final AbstractSpell spell;

    public SpellDamageSource(Entity directEntity, Entity causingEntity, AbstractSpell spell) {
        super(typeFor(causingEntity != null ? causingEntity : directEntity, spell), directEntity, causingEntity);
        this.spell = spell;
    }

    public static SpellDamageSource source(Entity directEntity, Entity causingEntity, AbstractSpell spell) {
        return new SpellDamageSource(directEntity, causingEntity, spell);
    }

    public AbstractSpell spell() {
        return spell;
    }

    private static Holder<DamageType> typeFor(Entity entity, AbstractSpell spell) {
        SchoolType school = spell.getSchoolType();
        Holder<DamageType> magic = entity.damageSources().magic().typeHolder();
        if (school == null) return magic;
        return entity.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(school.getDamageType())
                .<Holder<DamageType>>map(h -> h).orElse(magic);
    }
}
