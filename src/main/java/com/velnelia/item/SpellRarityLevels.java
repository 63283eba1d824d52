/*
 * Scans every level from the spell's minimum to its maximum, both inclusive, and keeps those whose
 * rarity equals the given one. An empty array means no level matches.
 */
package com.velnelia.item;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.stream.IntStream;

/** Levels of a spell that fall into a given rarity, in ascending order. */
public final class SpellRarityLevels {
    private SpellRarityLevels() {}

    public static int[] ranks(AbstractSpell spell, SpellRarity rarity) {
        return IntStream.rangeClosed(spell.getMinLevel(), spell.getMaxLevel())
                .filter(level -> spell.getRarity(level) == rarity)
                .toArray();
    }
}
