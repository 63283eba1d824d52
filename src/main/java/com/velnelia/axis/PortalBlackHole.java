/*
 * Fold hooks on black holes: useSword starts a fold, skips holes with a non-negative foldedAt, and
 * sums both tick counts into its lock.
 */
package com.velnelia.axis;

/** Fold state carried by Iron's black-hole entity. */
public interface PortalBlackHole {
    int CHARGE_TICKS = 30;
    int FALL_TICKS = 18;

    /** Starts folding the hole into a portal on the floor at {@code foldY}, facing {@code yaw}. */
    void velnelia$beginFold(double foldY, float yaw);

    long velnelia$foldedAt();
}
