/*
 * Stand-in for Iron's Spells's CastType, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

/** INSTANT casts at once; LONG casts when its cast time ends; CONTINUOUS pulses every 10 ticks for its cast time. */
public enum CastType {
    NONE, INSTANT, LONG, CONTINUOUS
}
