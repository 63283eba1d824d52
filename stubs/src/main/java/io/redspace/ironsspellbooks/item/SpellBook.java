/*
 * Stand-in for Iron's Spells's SpellBook, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.item.ISpellbook;
import net.minecraft.world.item.Item;

/** A spellbook item; its spells are the SPELL_CONTAINER component its properties give it. */
public class SpellBook extends Item implements ISpellbook {
    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots, Item.Properties properties) {
        super(properties);
        this.maxSpellSlots = maxSpellSlots;
    }

    public int getMaxSpellSlots() {
        return maxSpellSlots;
    }
}
