/*
 * Computes a horizontal offset 0.95 blocks to one side of a body yaw, rotated into the owner's
 * grid-gravity orientation whenever GridGravity reports it active.
 */
package com.velnelia.temporal.chronodouble;

import com.velnelia.tesseract.GridGravity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ChronoDoubleGeometry {
    private ChronoDoubleGeometry() {
    }

    public static Vec3 sideOffset(Player owner, float bodyYaw, boolean left, float partialTick) {
        double radians = Math.toRadians(bodyYaw);
        double side = 0.95D * (left ? 1.0D : -1.0D);
        // For example, yaw 0 with left set gives side 0.95 and an offset of (-0.95, 0, -0).
        Vec3 offset = new Vec3(-Math.cos(radians) * side, 0.0D, -Math.sin(radians) * side);
        return GridGravity.active(owner)
                ? GridGravity.rotate(GridGravity.orientation(owner, partialTick), offset)
                : offset;
    }
}
