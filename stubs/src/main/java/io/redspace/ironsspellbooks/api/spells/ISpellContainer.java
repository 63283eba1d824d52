/*
 * Stand-in for Iron's Spells's ISpellContainer, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** The spells an item carries, stored on the stack as the SPELL_CONTAINER data component. */
public interface ISpellContainer {
    int getMaxSpellCount();

    int getActiveSpellCount();

    boolean isEmpty();

    List<SpellSlot> getActiveSpells();

    /** The spell at an index, or a SpellData of the none spell. */
    SpellData getSpellAtIndex(int index);

    /** The index holding the spell, or -1. */
    int getIndexForSpell(AbstractSpell spell);

    boolean spellWheel();

    boolean mustEquip();

    ISpellContainerMutable mutableCopy();

    static ISpellContainer create(int maxSpells, boolean spellWheel, boolean mustEquip) {
        return new SpellContainer(maxSpells, spellWheel, mustEquip);
    }

    static boolean isSpellContainer(ItemStack stack) {
        return stack.has(ComponentRegistry.SPELL_CONTAINER);
    }

    /** The stack's container, or null. */
    static ISpellContainer get(ItemStack stack) {
        return stack.get(ComponentRegistry.SPELL_CONTAINER);
    }

    /** The stack's container, or a new one-slot container (not stored on the stack). */
    static ISpellContainer getOrCreate(ItemStack stack) {
        ISpellContainer container = get(stack);
        return container != null ? container : create(1, true, false);
    }

    static void set(ItemStack stack, ISpellContainer container) {
        stack.set(ComponentRegistry.SPELL_CONTAINER, container);
    }

    /** Puts a one-slot container holding the spell on the scroll stack. */
    static ISpellContainer createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        ISpellContainerMutable container = create(1, true, false).mutableCopy();
        container.addSpellAtIndex(spell, level, 0, true);
        ISpellContainer result = container.toImmutable();
        set(stack, result);
        return result;
    }
}
