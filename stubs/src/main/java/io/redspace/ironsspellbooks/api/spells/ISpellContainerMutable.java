/*
 * Stand-in for Iron's Spells's ISpellContainerMutable, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

public interface ISpellContainerMutable extends ISpellContainer {
    /** False when the index is out of range or already holds a spell. */
    boolean addSpellAtIndex(AbstractSpell spell, int level, int index, boolean locked);

    ISpellContainer toImmutable();
}
