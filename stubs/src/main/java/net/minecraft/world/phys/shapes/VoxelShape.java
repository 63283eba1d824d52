/*
 * Stand-in for Minecraft 1.21.1's VoxelShape, holding only what the mod calls.
 */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape kept as a list of boxes (block-local for block shapes). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Drops boxes that lie inside another box. */
    public VoxelShape optimize() {
        // Only drops boxes that lie wholly inside another, keeping the first of two equal boxes,
        // while Minecraft merges the whole shape into as few boxes as its voxel grid allows.
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB a = boxes.get(i);
            boolean inside = false;
            for (int j = 0; j < boxes.size() && !inside; j++) {
                AABB b = boxes.get(j);
                inside = j != i && b.minX <= a.minX && b.minY <= a.minY && b.minZ <= a.minZ
                        && b.maxX >= a.maxX && b.maxY >= a.maxY && b.maxZ >= a.maxZ && (j < i || !b.equals(a));
            }
            if (!inside) kept.add(a);
        }
        return new VoxelShape(kept);
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    public double min(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.choose(b.minX, b.minY, b.minZ)).min().orElse(Double.POSITIVE_INFINITY);
    }

    public double max(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.choose(b.maxX, b.maxY, b.maxZ)).max().orElse(Double.NEGATIVE_INFINITY);
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    /** How far box can move along axis (up to distance) before touching this shape. */
    double collide(Direction.Axis axis, AABB box, double distance) {
        for (AABB b : boxes) {
            boolean overlaps = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && (other.choose(b.maxX, b.maxY, b.maxZ) <= other.choose(box.minX, box.minY, box.minZ) + 1.0E-7
                        || other.choose(b.minX, b.minY, b.minZ) >= other.choose(box.maxX, box.maxY, box.maxZ) - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            double bMin = axis.choose(b.minX, b.minY, b.minZ), bMax = axis.choose(b.maxX, b.maxY, b.maxZ);
            if (distance > 0 && bMin >= axis.choose(box.maxX, box.maxY, box.maxZ) - 1.0E-7) {
                distance = Math.min(distance, bMin - axis.choose(box.maxX, box.maxY, box.maxZ));
            } else if (distance < 0 && bMax <= axis.choose(box.minX, box.minY, box.minZ) + 1.0E-7) {
                distance = Math.max(distance, bMax - axis.choose(box.minX, box.minY, box.minZ));
            }
        }
        return distance;
    }

    /** The first hit of the segment from -> to against this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 d = to.subtract(from);
        if (boxes.isEmpty() || d.lengthSqr() < 1.0E-7) return null;
        double best = Double.MAX_VALUE;
        Direction face = null;
        double[] o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z};
        for (AABB box : boxes) {
            AABB w = box.move(pos);
            // Tests the start point itself and reports it as the hit location, while Minecraft
            // tests and reports a point nudged a thousandth of the segment forward.
            if (w.contains(from)) return new BlockHitResult(from, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos, true);
            double[] lo = {w.minX, w.minY, w.minZ}, hi = {w.maxX, w.maxY, w.maxZ};
            double near = Double.NEGATIVE_INFINITY, far = Double.POSITIVE_INFINITY;
            int axis = -1;
            for (int i = 0; i < 3; i++) {
                if (v[i] == 0) {
                    if (o[i] < lo[i] || o[i] > hi[i]) near = Double.POSITIVE_INFINITY;
                    continue;
                }
                double t1 = (lo[i] - o[i]) / v[i], t2 = (hi[i] - o[i]) / v[i];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > near) { near = t1; axis = i; }
                far = Math.min(far, t2);
            }
            if (axis >= 0 && near <= far && near >= 0 && near <= 1 && near < best) {
                best = near;
                face = Direction.fromAxisAndDirection(Direction.Axis.values()[axis],
                        v[axis] > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
            }
        }
        return face == null ? null : new BlockHitResult(from.add(d.scale(best)), face, pos, false);
    }
}
