/*
 * Stand-in for Iron's Spells's SpellDataRegistryHolder, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import java.util.function.Supplier;

/** A spell and level named before the spell registry is filled; resolved on first use. */
public class SpellDataRegistryHolder {
    private final Supplier<AbstractSpell> spell;
    private final int level;

    public SpellDataRegistryHolder(Supplier<AbstractSpell> spell, int level) {
        this.spell = spell;
        this.level = level;
    }

    public static SpellDataRegistryHolder[] of(SpellDataRegistryHolder... holders) {
        return holders;
    }

    public SpellData getSpellData() {
        return new SpellData(spell.get(), level, true);
    }
}
