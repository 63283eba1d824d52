/*
 * Picks the spot a player phases to when moved by the mod: the wanted point if the player can
 * stand there, otherwise the nearest safe block within a few blocks. The search itself is
 * ChronoSafeTeleport's, sized to the player's standing box.
 */
package com.velnelia.temporal;

import com.velnelia.util.ChronoSafeTeleport;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

public final class PhaseDodge {
    /**
     * Kept small so a stand spot stays next to the wanted point: 3 blocks sideways, 4 up or down.
     */
    private static final int HORIZONTAL = 3, VERTICAL = 4;

    private PhaseDodge() {
    }

    /** Where the player can stand at or near wanted in the level, or null if nowhere close. */
    public static Vec3 findStandSpot(ServerLevel level, ServerPlayer player, Vec3 wanted) {
        return ChronoSafeTeleport.search(level, wanted, player.getDimensions(Pose.STANDING), HORIZONTAL, VERTICAL);
    }
}
