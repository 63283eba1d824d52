/*
 * Decides from coordinates and seeds alone whether the buildings 64 blocks apart along X are
 * linked by a bridge, and where its deck lies. link normalises to the western building, rejects
 * invalid tiers, reserved portal ends and route-plan exclusions, then tries the support faces
 * starting from a seeded one. It takes the first face whose surface plane both buildings' layouts
 * report equally. The resulting Link answers geometry queries: the block states placed at
 * generation (stateAt), whether a body stands on the deck (walkingOn), and where deck and lane
 * positions fall. Asking from either building yields the same link.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Deterministic walkable links between X-neighbour buildings. */
public final class GridBridges {
    /**
     * Tiers are grouped in threes. Within each group, one tier per column is legacy, chosen by the
     * seeded phase.
     */
    static final int TIER_PERIOD = 3;

    /**
     * These are the faces a deck may lie against. The array order is the fallback order after the
     * preferred face.
     */
    private static final Direction[] X_SUPPORTS = {
        Direction.DOWN,
        Direction.UP,
        Direction.NORTH,
        Direction.SOUTH
    };

    /** A link from {@code start} to the X-neighbour 64 blocks east. */
    public record Link(BlockPos start, Direction.Axis axis, Direction support, int plane) {
        public BlockPos end() {
            // The end is always 64 blocks toward positive X, so start must be the western
            // building, which link guarantees.
            return start.relative(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE), 64);
        }

        boolean joins(BlockPos first, BlockPos second) {
            // The match ignores order: (start, end) and (end, start) both join.
            return start.equals(first) && end().equals(second) || end().equals(first) && start.equals(second);
        }

        BlockPos otherEnd(BlockPos node) {
            // Any node other than start yields start, even a node not on this link.
            return start.equals(node) ? end() : start;
        }

        /** Projects the body position onto the link's support plane. */
        BlockPos deckAt(BlockPos center, Vec3 body) {
            // The body's coordinates within the deck plane are kept, and the support-axis
            // coordinate is snapped to center + plane. With support UP and plane -3, the deck Y is
            // center Y - 3.
            BlockPos deck = BlockPos.containing(body);
            return switch (support.getAxis()) {
                case X -> new BlockPos(center.getX() + plane, deck.getY(), deck.getZ());
                case Y -> deck.atY(center.getY() + plane);
                case Z -> new BlockPos(deck.getX(), deck.getY(), center.getZ() + plane);
            };
        }

        public Direction.Axis widthAxis() {
            // A deck against a north or south face is upright, so its width runs vertically. A
            // floor or ceiling deck runs across the link horizontally.
            if (support.getAxis().isHorizontal()) {
                return Direction.Axis.Y;
            }
            return axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        }

        Direction width() {
            return Direction.fromAxisAndDirection(widthAxis(), Direction.AxisDirection.POSITIVE);
        }

        BlockPos laneAt(BlockPos tile) {
            Direction width = width();
            // The tile is shifted along the width direction by the amount GridPortalGeometry.along
            // measures for the start-minus-tile vector.
            return tile.relative(width, (int) GridPortalGeometry.along(Vec3.atLowerCornerOf(start.subtract(tile)), width));
        }

        boolean fits(Vec3 local) {
            double across = widthAxis().choose(local.x, local.y, local.z);
            double perpendicular = support.getAxis().choose(local.x, local.y, local.z);
            // inward is the distance from the deck plane, measured against the support normal.
            // With DOWN, plane -2 and body y -1.0, it is 1.0, which lies in the standing band of
            // 0.77 to 2.35.
            double inward = (plane - perpendicular) * support.getAxisDirection().getStep();
            return Math.abs(across) <= 1.5 && inward >= 0.77 && inward <= 2.35;
        }

        BlockState blocks(BlockPos local, boolean doorway) {
            // The span is three blocks wide: cells more than one block from the centre line get
            // nothing from the bridge.
            if (Math.abs(widthAxis().choose(local.getX(), local.getY(), local.getZ())) > 1) {
                return null;
            }

            int perpendicular = support.getAxis().choose(local.getX(), local.getY(), local.getZ());
            int inward = (plane - perpendicular) * support.getAxisDirection().getStep();
            // The deck layer itself is placed everywhere except in the doorway column. X links use
            // phased time-bridge blocks.
            if (inward == 0 && !doorway) {
                return axis == Direction.Axis.X
                        ? GridBlocks.TIME_BRIDGE.get().defaultBlockState().setValue(GridBridgeBlock.PHASED, true)
                        : GridBlocks.PRESENT_BRIDGE.get().defaultBlockState();
            }

            // Clear a doorway through the building face above the deck.
            return doorway && inward >= 1 && inward <= 2 ? Blocks.AIR.defaultBlockState() : null;
        }
    }

    private GridBridges() {
    }

    /** Returns the bridge leaving {@code center} in the given direction, or null if there is none. */
    public static Link link(BlockPos center, Direction direction) {
        Direction.Axis axis = direction.getAxis();
        // Only X links exist, and only on tiers GridSpace accepts.
        if (axis != Direction.Axis.X || !GridSpace.validTier(center.getY())) {
            return null;
        }

        // A westward request is answered from the western neighbour, so both buildings compute the
        // same origin and link.
        BlockPos origin = direction.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                ? center.relative(direction, 64)
                : center;
        int x = GridSpace.epoch(origin.getX());
        int z = GridSpace.epoch(origin.getZ());
        // Each 64-block layer is one tier: y -448 gives tier 0 and y 0 gives tier 7.
        int tier = (origin.getY() - GridSpace.FIRST_CENTER_Y) / GridSpace.PERIOD;

        // The home route covers the links from epoch x -1 and 0 at z 0, on HOME's tier or the tier
        // above.
        boolean homeRoute = (x == -1 || x == 0) && z == 0
                && (origin.getY() == GridSpace.HOME.getY()
                        || origin.getY() == GridSpace.HOME.getY() + 64);
        BlockPos end = origin.east(64);
        if (GridPortalGeometry.reserved(origin) || GridPortalGeometry.reserved(end)) {
            return null;
        }

        // The phase is seeded per column. Phase 1 makes tiers 1, 4, 7 and so on legacy.
        int phase = Math.floorMod(Mth.getSeed(x, 1, z), TIER_PERIOD);
        boolean legacy = homeRoute || Math.floorMod(tier, TIER_PERIOD) == phase;
        // Without a planned horizontal route, a link is dropped beside shaft middles. Otherwise it
        // is kept only on legacy tiers or extra horizontals.
        if (!GridRoutePlan.horizontal(origin)) {
            if (GridRoutePlan.shaftMiddle(origin) || GridRoutePlan.shaftMiddle(end)) {
                return null;
            }
            if (!legacy && !GridRoutePlan.extraHorizontal(origin)) {
                return null;
            }
        }
        GridLayout first = GridLayout.at(origin);
        GridLayout second = GridLayout.at(end);

        // The first support tried is seeded per tier, except on the home route; the rest follow in order.
        int preferred = !homeRoute && (legacy || x < 0 || x >= 8 || z != 0)
                ? Math.floorMod(Mth.getSeed(x, tier * TIER_PERIOD + 1, z), X_SUPPORTS.length)
                : 0;
        // Each face is tried once, in rotated order; preferred 2 tries NORTH, SOUTH, DOWN, UP. The
        // result is null if no face matches on both buildings.
        for (int i = 0; i < X_SUPPORTS.length; i++) {
            Direction normal = X_SUPPORTS[(preferred + i) % X_SUPPORTS.length];
            int plane = first.surface(normal);
            if (plane == second.surface(normal)) {
                return new Link(origin, axis, normal, plane);
            }
        }
        return null;
    }

    /** The bridge state at an offset from a building center, or null if no bridge covers it. */
    static BlockState stateAt(BlockPos center, BlockPos offset, GridLayout layout) {
        int x = offset.getX();
        int z = offset.getZ();
        // Only offsets at or beyond the X radius and within the Z radius can be bridge. The offset
        // at exactly xRadius is the doorway column.
        if (Math.abs(x) < layout.xRadius() || Math.abs(z) > layout.zRadius()) {
            return null;
        }

        Direction direction = x < 0 ? Direction.WEST : Direction.EAST;
        Link path = link(center, direction);
        return path == null ? null : path.blocks(offset, Math.abs(x) == layout.xRadius());
    }

    /** A walkable bridge span under the player's feet, if one exists. */
    static Link walkingOn(BlockPos center, Vec3 local, GridLayout layout) {
        // The walking test starts 2.5 blocks inside the X radius and allows 0.5 past the Z radius,
        // looser than stateAt. A body still crossing the doorway is therefore found.
        if (Math.abs(local.x) < layout.xRadius() - 2.5 || Math.abs(local.z) > layout.zRadius() + 0.5) {
            return null;
        }

        Link path = link(center, local.x < 0 ? Direction.WEST : Direction.EAST);
        return path != null && path.fits(local) ? path : null;
    }
}
