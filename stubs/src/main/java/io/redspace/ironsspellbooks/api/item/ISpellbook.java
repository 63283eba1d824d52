/*
 * Stand-in for Iron's Spells's ISpellbook, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.item;

public interface ISpellbook {
}
