/*
 * Stand-in for Iron's Spells's SpellRarity, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity {
    COMMON, UNCOMMON, RARE, EPIC, LEGENDARY
}
