/*
 * The rate of time a player has borrowed from their own future. Nothing in the mod lends such
 * time, so every player runs at the normal rate of 1.
 */
package com.velnelia.temporal.borrowed;

import net.minecraft.server.level.ServerPlayer;

public final class BorrowedFutureManager {
    private BorrowedFutureManager() {
    }

    public static double rate(ServerPlayer player) {
        return 1.0;
    }
}
