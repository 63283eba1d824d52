/*
 * Stand-in for Minecraft 1.21.1's Shapes, holding only what the mod calls.
 */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    static final CollisionContext EMPTY_CONTEXT = new CollisionContext() {};

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Inverted bounds give the empty shape in this stub, while Minecraft's Shapes.box throws
        // IllegalArgumentException for them.
        return minX < maxX && minY < maxY && minZ < maxZ
                ? new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ))) : EMPTY;
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        // Both box lists are kept side by side without merging, so toAabbs can return overlapping
        // boxes, while Minecraft joins the shapes into one voxel grid.
        List<AABB> all = new ArrayList<>(first.boxes);
        all.addAll(second.boxes);
        return new VoxelShape(all);
    }

    /** True when some region has op(inFirst, inSecond); decided cell by cell between the boxes' edges. */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException();
        List<AABB> all = new ArrayList<>(first.boxes);
        all.addAll(second.boxes);
        double[][] cuts = new double[3][];
        for (Direction.Axis axis : Direction.Axis.values()) {
            TreeSet<Double> edges = new TreeSet<>();
            for (AABB b : all) {
                edges.add(axis.choose(b.minX, b.minY, b.minZ));
                edges.add(axis.choose(b.maxX, b.maxY, b.maxZ));
            }
            cuts[axis.ordinal()] = edges.stream().mapToDouble(Double::doubleValue).toArray();
        }
        for (int i = 0; i + 1 < cuts[0].length; i++)
            for (int j = 0; j + 1 < cuts[1].length; j++)
                for (int k = 0; k + 1 < cuts[2].length; k++) {
                    double x = (cuts[0][i] + cuts[0][i + 1]) / 2, y = (cuts[1][j] + cuts[1][j + 1]) / 2, z = (cuts[2][k] + cuts[2][k + 1]) / 2;
                    if (op.apply(contains(first, x, y, z), contains(second, x, y, z))) return true;
                }
        return false;
    }

    private static boolean contains(VoxelShape shape, double x, double y, double z) {
        for (AABB b : shape.boxes) {
            if (x > b.minX && x < b.maxX && y > b.minY && y < b.maxY && z > b.minZ && z < b.maxZ) return true;
        }
        return false;
    }

    /** How far box can move along axis, up to distance, before it touches one of the shapes. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(distance) < 1.0E-7) return 0.0;
            distance = shape.collide(axis, box, distance);
        }
        return distance;
    }
}
