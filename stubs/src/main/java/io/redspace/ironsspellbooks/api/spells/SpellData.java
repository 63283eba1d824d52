/*
 * Stand-in for Iron's Spells's SpellData, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import java.util.Objects;

public class SpellData {
    private final AbstractSpell spell;
    private final int level;
    private final boolean locked;

    public SpellData(AbstractSpell spell, int level, boolean locked) {
        this.spell = spell == null ? SpellRegistry.none() : spell;
        this.level = level;
        this.locked = locked;
    }

    public SpellData(AbstractSpell spell, int level) {
        this(spell, level, false);
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public int getLevel() {
        return level;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpellData d && d.spell == spell && d.level == level && d.locked == locked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(spell.getSpellId(), level, locked);
    }
}
