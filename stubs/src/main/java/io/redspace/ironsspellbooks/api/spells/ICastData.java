/*
 * Stand-in for Iron's Spells's ICastData, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

/** Extra state a spell attaches to a cast (a chosen target, a held entity...). */
public interface ICastData {
}
