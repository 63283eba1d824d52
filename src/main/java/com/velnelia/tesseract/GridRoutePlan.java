/*
 * Decides from coordinates alone, with no stored state, which grid rooms are joined by horizontal
 * corridors and which by vertical shafts. Room columns are grouped into sectors of four. Per row,
 * handoff picks one tier for each sector boundary from TIERS, shifted by a seeded row offset.
 * Column SHAFT of each sector carries a shaft spanning two neighbouring handoff tiers, so a
 * horizontal link at one tier reaches the next sector's link tier. Other columns get seeded shafts
 * within each band of four tiers.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

final class GridRoutePlan {
    private static final int SECTOR = 4;
    private static final int SHAFT = 1;
    /**
     * Holds each tier 0 to 15 exactly once, so the handoffs within one cycle of sixteen sectors
     * never repeat a tier.
     */
    private static final int[] TIERS = {0, 2, 4, 6, 8, 10, 12, 14, 15, 13, 11, 9, 7, 5, 3, 1};

    private GridRoutePlan() {
    }

    static boolean horizontal(BlockPos west) {
        int column = GridSpace.epoch(west.getX());
        int sector = Math.floorDiv(column, SECTOR);
        int row = GridSpace.epoch(west.getZ());
        // Positions in the first column of a sector use that sector's handoff, and the others use
        // the next sector's. For example, column 5 is sector 1 at offset 1, so its entrance is 2.
        int entrance = sector + (Math.floorMod(column, SECTOR) < SHAFT ? 0 : 1);
        return tier(west) == handoff(entrance, row);
    }

    /** Sparse optional corridors add routes without replacing the guaranteed handoffs. */
    static boolean extraHorizontal(BlockPos west) {
        // Roughly two seeds in five pass, and the offset Y keeps these seeds apart from those of
        // other rules.
        return Math.floorMod(Mth.getSeed(west.getX(), west.getY() + 19, west.getZ()), 5) < 2;
    }

    static Direction vertical(BlockPos lower) {
        if (!GridSpace.validTier(lower.getY()) || lower.getY() >= GridSpace.LAST_CENTER_Y
                || GridPortalGeometry.reserved(lower)) {
            return null;
        }
        int column = GridSpace.epoch(lower.getX());
        int row = GridSpace.epoch(lower.getZ());
        int tier = tier(lower);
        if (Math.floorMod(column, SECTOR) == SHAFT) {
            int sector = Math.floorDiv(column, SECTOR);
            int first = handoff(sector, row);
            int next = handoff(sector + 1, row);
            // A shaft runs from the lower handoff up to just below the higher one. For example,
            // handoffs 4 and 8 give shafts at tiers 4 to 7.
            if (tier < Math.min(first, next) || tier >= Math.max(first, next)) return null;
        } else {
            int band = tier / SECTOR;
            long seed = Mth.getSeed(column, band + 31, row);
            int primary = Math.floorMod(seed >>> 8, 3);
            int offset = tier % SECTOR;
            // Primary 0 allows offsets 0 and 2, primary 1 allows only 1, and primary 2 allows 2
            // and 0.
            if (offset != primary && (primary == 1 || offset != 2 - primary)) return null;
        }
        // The shaft at column 1, row 0 always faces north, whatever the seed gives.
        if (column == 1 && row == 0) return Direction.NORTH;
        return Direction.from2DDataValue(Math.floorMod(Mth.getSeed(column, 0, row) + tier, 4));
    }

    static boolean hasVertical(BlockPos node) {
        // True when a shaft either leaves this room upward or arrives from the room below.
        return vertical(node) != null || vertical(node.below(GridSpace.PERIOD)) != null;
    }

    static boolean shaftMiddle(BlockPos node) {
        return vertical(node) != null && vertical(node.below(GridSpace.PERIOD)) != null;
    }

    private static int handoff(int sector, int row) {
        int offset = row == 0 ? 0 : Math.floorMod(Mth.getSeed(0, 17, row), TIERS.length);
        return TIERS[Math.floorMod(sector + SECTOR + offset, TIERS.length)];
    }

    /**
     * Converts y to a tier count from FIRST_CENTER_Y, so y -448 gives 0 and y -384 gives 1.
     */
    private static int tier(BlockPos node) {
        return (node.getY() - GridSpace.FIRST_CENTER_Y) / GridSpace.PERIOD;
    }
}
