/*
 * Stand-in for Iron's Spells's Curios, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.compat;

public class Curios {
    public static final String SPELLBOOK_SLOT = "spellbook";
}
