/*
 * Holds the one global time stop a server can be in. While a stop is active every entity except
 * the movers named when it began and WorldStopExempt entities runs at rate zero; start and stop
 * are the only ways in and out.
 */
package com.velnelia.temporal.worldstop;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class GlobalTimeStopManager {
    /**
     * Players who keep acting during the stop, by UUID so a respawned player stays a mover; null
     * while no stop is active.
     */
    private static volatile Set<UUID> movers;

    private GlobalTimeStopManager() {
    }

    public static boolean isActive() {
        return movers != null;
    }

    public static boolean isMover(ServerPlayer player) {
        Set<UUID> current = movers;
        return current != null && current.contains(player.getUUID());
    }

    /** Stops time for everything but the given players; a running stop is replaced. */
    public static void start(Collection<ServerPlayer> free) {
        movers = free.stream().map(Entity::getUUID).collect(Collectors.toUnmodifiableSet());
    }

    public static void stop() {
        movers = null;
    }
}
