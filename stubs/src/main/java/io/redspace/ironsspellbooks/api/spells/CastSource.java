/*
 * Stand-in for Iron's Spells's CastSource, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource {
    SPELLBOOK, SCROLL, SWORD, MOB, COMMAND, NONE;

    public boolean consumesMana() {
        return this == SPELLBOOK || this == SWORD;
    }

    public boolean respectsCooldown() {
        return this == SPELLBOOK || this == SWORD;
    }
}
