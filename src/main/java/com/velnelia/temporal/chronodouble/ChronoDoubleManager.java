/*
 * Finds a player's persistent time double. The double is a ChronoDoubleEntity owned by the player
 * with no Epoch palette (palettes mark the short book echoes) and it keeps to its owner's side, so
 * it is looked up among the entities around the player rather than kept in a table of its own.
 */
package com.velnelia.temporal.chronodouble;

import com.velnelia.entity.ChronoDoubleEntity;

import java.util.Comparator;

import net.minecraft.server.level.ServerPlayer;

public final class ChronoDoubleManager {
    /**
     * How far from the player's box a double is searched for; it stands about one block aside.
     */
    private static final double REACH = 8.0;

    private ChronoDoubleManager() {
    }

    /** The player's living persistent double, the nearest one if several; null without one. */
    public static ChronoDoubleEntity active(ServerPlayer player) {
        return player.level().getEntitiesOfClass(ChronoDoubleEntity.class,
                        player.getBoundingBox().inflate(REACH),
                        clone -> clone.isAlive() && clone.epochPalette() == null
                                && player.getUUID().equals(clone.getOwnerUUID()))
                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }
}
