/*
 * Stand-in for Iron's Spells's SpellSlot, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

public record SpellSlot(SpellData spellData, int index) {
    public AbstractSpell getSpell() {
        return spellData.getSpell();
    }

    public int getLevel() {
        return spellData.getLevel();
    }
}
