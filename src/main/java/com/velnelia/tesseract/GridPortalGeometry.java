/*
 * Geometry for the cube-shaped portals and room boxes of the grid. Points are handled relative to
 * a centre: `along` gives the signed component on a direction, and `width`/`height` name the two
 * in-plane axes of each face. `crosses` finds the earliest face a segment passes through inside a
 * square opening, and `enter` uses it for the small portal, falling back to a synthesized
 * crossing. `exitPanel` finds the block where a segment leaves a room layout. `pack`/`unpack` turn
 * room-relative offsets into one int.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class GridPortalGeometry {
    public static final double SMALL_RADIUS = 2.5;
    public static final double LARGE_RADIUS = 8.5;
    public static final double SMALL_OPEN = 1.5;
    public static final double SCALE = 3.4;
    public static final double LARGE_OPEN = 5.1;
    public static final int ROOM_RADIUS = 8;
    public static final int PACK_MARGIN = 24;
    public static final int PACK_SIDE = 48;

    private GridPortalGeometry() {}

    /**
     * The crossed face, the world-space crossing point, and the fraction of the segment travelled
     * when it is reached.
     */
    public record Crossing(Direction face, Vec3 point, double step) {}

    /**
     * X faces use SOUTH as width and other faces use EAST; Y faces use SOUTH as height and other
     * faces use UP. Each face therefore gets two axes perpendicular to its normal.
     */
    public static Direction width(Direction face) {
        return face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    public static Direction height(Direction face) {
        return face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }

    /**
     * Signed component along the direction. For example, `along((1,2,3), WEST)` is -1.
     */
    public static double along(Vec3 value, Direction direction) {
        return direction.getAxis().choose(value.x, value.y, value.z) * direction.getAxisDirection().getStep();
    }

    static Crossing enter(Vec3 from, Vec3 to, Vec3 center) {
        if (from != null) {
            // With a previous position, a true crossing of the small cube at `SMALL_RADIUS` within
            // `SMALL_OPEN` is preferred.
            Crossing crossing = crosses(from, to, center, SMALL_RADIUS, SMALL_OPEN, false);
            if (crossing != null) return crossing;
        }
        Vec3 local = to.subtract(center);
        // Otherwise the result depends on where the point ends up. A point outside the opening
        // radius gives no crossing. A point inside it gets a synthetic crossing on the face
        // nearest the approach direction, which is the way back toward `from` or the offset itself
        // when `from` is null. A zero vector defaults to DOWN.
        if (GridSpace.radius(local) > SMALL_OPEN) return null;
        Vec3 approach = from == null ? local : from.subtract(to);
        Direction face = approach.lengthSqr() < 1e-6 ? Direction.DOWN
            : Direction.getNearest(approach.x, approach.y, approach.z);
        Direction u = width(face), v = height(face);
        // Projects the point onto that face's plane and keeps its in-plane offsets; step 1.0 marks
        // the crossing as reached at the segment's end.
        Vec3 point = center.relative(face, SMALL_RADIUS)
            .relative(u, along(local, u)).relative(v, along(local, v));
        return new Crossing(face, point, 1.0);
    }

    static Crossing crosses(Vec3 from, Vec3 to, Vec3 center, double radius, double opening, boolean leaving) {
        Vec3 previous = from.subtract(center), current = to.subtract(center);
        Crossing first = null;
        for (Direction face : Direction.values()) {
            double a = along(previous, face) - radius, b = along(current, face) - radius;
            // When entering, a face counts only if the previous point is on or outside its plane
            // and the current point is inside. When leaving, the test is reversed.
            if (leaving ? a > 0.0 || b <= 0.0 : a < 0.0 || b >= 0.0) continue;
            // Fraction of the segment at which the plane is hit. For example, a = 1 and b = -3
            // give 1 / 4 = 0.25.
            double step = a / (a - b);
            Vec3 local = previous.lerp(current, step);
            if (Math.abs(along(local, width(face))) > opening
                    || Math.abs(along(local, height(face))) > opening) continue;
            // Hits outside the square opening are skipped; among the rest, the smallest step wins.
            if (first == null || step < first.step()) first = new Crossing(face, center.add(local), step);
        }
        return first;
    }

    static BlockPos exitPanel(Vec3 from, Vec3 to, BlockPos node, GridLayout layout) {
        Vec3 center = Vec3.atCenterOf(node);
        Vec3 start = from.subtract(center), end = to.subtract(center);
        // Needs a segment that starts inside the layout and ends outside it; otherwise it returns
        // null.
        if (!layout.contains(start) || layout.contains(end)) return null;
        Direction exit = null;
        double first = Double.POSITIVE_INFINITY;
        for (Direction face : Direction.values()) {
            double plane = Math.abs(layout.surface(face)) + .5;
            double beyond = along(end, face) - plane;
            if (beyond <= 0.0) continue;
            // `plane` sits half a block beyond the surface offset. For example, with plane 8.5,
            // start 6 and end 10: before = 2.5, beyond = 1.5, and step = 2.5 / 4 = 0.625.
            double before = plane - along(start, face), step = before / (before + beyond);
            if (step < first) {
                first = step;
                exit = face;
            }
        }
        // The earliest exit point is pulled half a block back inward, so the returned block is the
        // panel on the room side.
        return exit == null ? null : BlockPos.containing(from.lerp(to, first).relative(exit, -.5));
    }

    public static boolean reservedColumn(int x, int z) {
        int slot = Math.floorMod(GridSpace.epoch(x), 16);
        // A column is reserved when `epoch(x)` mod 16 lies in 8..12 and `epoch(z)` mod 32 equals
        // 16.
        return slot >= 8 && slot < 13 && Math.floorMod(GridSpace.epoch(z), 32) == 16;
    }

    public static boolean reserved(BlockPos node) {
        return reservedColumn(node.getX(), node.getZ());
    }

    // Encodes a room-relative offset as a single index into a PACK_SIDE cube.
    public static int pack(BlockPos relative) {
        // Offsets round-trip only within -24..23 on each axis. For example, (0,0,0) packs to
        // ((24·48 + 24)·48) + 24 = 56472.
        return ((((relative.getX() + PACK_MARGIN) * PACK_SIDE) + relative.getY() + PACK_MARGIN)
            * PACK_SIDE) + relative.getZ() + PACK_MARGIN;
    }

    public static BlockPos unpack(int raw) {
        // Reverses `pack` digit by digit in base 48. For example, 56472 / 2304 = 24, (56472 / 48)
        // % 48 = 24, and 56472 % 48 = 24, each minus 24 giving 0.
        return new BlockPos(raw / (PACK_SIDE * PACK_SIDE) - PACK_MARGIN,
            raw / PACK_SIDE % PACK_SIDE - PACK_MARGIN, raw % PACK_SIDE - PACK_MARGIN);
    }
}
