/*
 * Marks entities that keep moving while a global time stop holds everything else still.
 * isOutsideTime goes further: an entity answering true also ignores every local time rate, so
 * TemporalDilationHandler never slows or speeds it.
 */
package com.velnelia.temporal.worldstop;

/** An entity that a global time stop does not freeze. */
public interface WorldStopExempt {
    /** True when no time rate of any kind applies to this entity; plain exemption answers false. */
    default boolean isOutsideTime() {
        return false;
    }
}
