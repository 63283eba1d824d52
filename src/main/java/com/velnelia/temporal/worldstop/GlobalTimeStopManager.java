/*
 * Answers whether a global time stop holds the server and which players still move during it.
 * Every entity but the movers and WorldStopExempt ones would then run at rate zero. Nothing in the
 * mod begins such a stop, so none is ever active and no player is a mover.
 */
package com.velnelia.temporal.worldstop;

import net.minecraft.server.level.ServerPlayer;

public final class GlobalTimeStopManager {
    private GlobalTimeStopManager() {
    }

    public static boolean isActive() {
        return false;
    }

    public static boolean isMover(ServerPlayer player) {
        return false;
    }
}
