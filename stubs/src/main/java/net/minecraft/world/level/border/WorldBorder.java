/*
 * Stand-in for Minecraft 1.21.1's WorldBorder, holding only what the mod calls.
 */
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around a center; the game's default is centered on 0, 0 and 59,999,968 wide. */
public class WorldBorder {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = 5.9999968E7;

    public double getMinX() {
        return centerX - size / 2.0;
    }

    public double getMaxX() {
        return centerX + size / 2.0;
    }

    public double getMinZ() {
        return centerZ - size / 2.0;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }
}
