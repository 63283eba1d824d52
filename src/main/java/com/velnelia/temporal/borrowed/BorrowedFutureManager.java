/*
 * Tracks time a player has borrowed from their own future: for the length of a loan the player
 * runs at the loan's rate. Loans are kept per player object in a weak map and measured in server
 * ticks, so a branch level's separate clock does not stretch or shorten them.
 */
package com.velnelia.temporal.borrowed;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class BorrowedFutureManager {
    /**
     * A loan runs while the server tick count is below until.
     */
    private record Loan(double rate, int until) {}

    private static final Map<ServerPlayer, Loan> LOANS = new WeakHashMap<>();

    private BorrowedFutureManager() {
    }

    /** The player's borrowed-time rate: the running loan's rate, or 1 without one. */
    public static double rate(ServerPlayer player) {
        Loan loan = LOANS.get(player);
        if (loan == null) return 1.0;
        if (player.getServer().getTickCount() < loan.until()) return loan.rate();
        LOANS.remove(player);
        return 1.0;
    }

    /** Lets the player run at rate for the next ticks server ticks, replacing any running loan. */
    public static void borrow(ServerPlayer player, double rate, int ticks) {
        LOANS.put(player, new Loan(rate, player.getServer().getTickCount() + ticks));
    }
}
