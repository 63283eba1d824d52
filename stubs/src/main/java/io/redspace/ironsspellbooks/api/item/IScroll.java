/*
 * Stand-in for Iron's Spells's IScroll, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.item;

public interface IScroll {
}
