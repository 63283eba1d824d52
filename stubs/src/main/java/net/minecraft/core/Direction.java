/*
 * Stand-in for Minecraft 1.21.1's Direction, holding only what the mod calls.
 */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private static final Direction[] HORIZONTAL = {SOUTH, WEST, NORTH, EAST};
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(Axis axis, AxisDirection dir, int x, int y, int z) {
        this.axis = axis; this.axisDirection = dir; this.normal = new Vec3i(x, y, z);
    }

    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public int get3DDataValue() { return ordinal(); }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }

    /**
     * A negative value wraps with floorMod here, so -1 gives EAST, while the game takes the
     * absolute remainder and gives UP. from2DDataValue differs the same way: -1 gives EAST here
     * but WEST in the game.
     */
    public static Direction from3DDataValue(int value) { return values()[Math.floorMod(value, 6)]; }
    /** Horizontal directions by 2D value: 0 south, 1 west, 2 north, 3 east (clockwise from yaw 0). */
    public static Direction from2DDataValue(int value) { return HORIZONTAL[Math.floorMod(value, 4)]; }
    /** The horizontal direction an entity with this yaw (degrees) faces. */
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5)); }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == dir) return d;
        throw new IllegalArgumentException(axis + " " + dir);
    }
    /** The direction whose normal points most along (x, y, z). */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = 0;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;
        @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
        public boolean isHorizontal() { return this != Y; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
