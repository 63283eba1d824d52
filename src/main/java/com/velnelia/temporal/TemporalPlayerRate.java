/*
 * Computes a player's server-side time rate. It is zero for non-movers during a global stop or
 * under temporal stasis; otherwise it is the borrowed-future rate times the dilation-field rate,
 * clamped.
 */
package com.velnelia.temporal;

import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.temporal.borrowed.BorrowedFutureManager;
import com.velnelia.temporal.worldstop.GlobalTimeStopManager;

import net.minecraft.server.level.ServerPlayer;

public final class TemporalPlayerRate {
    public static final double MIN_RATE = 0.25;
    public static final double MAX_RATE = 10.0;

    private TemporalPlayerRate() {
    }

    public static double server(ServerPlayer player) {
        if (GlobalTimeStopManager.isActive() && !GlobalTimeStopManager.isMover(player)) {
            return 0.0;
        }
        if (player.hasEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS)) {
            return 0.0;
        }
        var borrowed = BorrowedFutureManager.rate(player);
        var field = TemporalDilationHandler.resolveRate(player.level(), player);
        // Players already slowed below normal rate may drop further than the usual floor.
        var minimum = ChronalRates.entityRate(player.level(), player) < 1.0 ? 0.10 : MIN_RATE;
        // E.g. borrowed 2.0 and field 0.05 give 0.1, which is raised to 0.25, or kept at 0.10 if
        // the player is already slowed; 4.0 × 3.0 = 12 is capped at 10.
        return Math.max(minimum, Math.min(MAX_RATE, borrowed * field));
    }
}
