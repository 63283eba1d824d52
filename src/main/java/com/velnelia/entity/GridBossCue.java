/*
 * Describes one telegraphed attack area as an immutable record: a shape, a face direction, a
 * start-to-end segment with a width, and shown, strike and expiry game ticks. reaches tests a
 * point against the area with geometry chosen by shape, and segmentDistance is the shared
 * point-to-segment helper. toTag and fromTag round-trip every field through NBT; subjectId is
 * written only when non-negative and reads back as -1 when absent.
 */
package com.velnelia.entity;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * A telegraphed attack area with its timing, saved to and loaded from NBT.
 */
public record GridBossCue(
    Shape shape,
    Direction face,
    Vec3 start,
    Vec3 end,
    float width,
    long shownAt,
    long strikesAt,
    long expiresAt,
    boolean followUp,
    int subjectId) {
    /**
     * The ordinal is what NBT stores, so reordering or inserting constants changes the shape of
     * every saved cue.
     */
    public enum Shape {
        FACE,
        CHAIN,
        FIELD,
        SWEEP,
        DASH,
        ECHO,
        BEAM,
        FORECAST,
        ANVIL,
        LIGHTNING,
        VOLLEY
    }

    /**
     * Uses subjectId -1, which toTag treats as "no subject" and leaves out of the tag.
     */
    public GridBossCue(
        Shape shape,
        Direction face,
        Vec3 start,
        Vec3 end,
        float width,
        long shownAt,
        long strikesAt,
        long expiresAt,
        boolean followUp) {
        this(shape, face, start, end, width, shownAt, strikesAt, expiresAt,
            followUp, -1);
    }

    /**
     * height is the vertical offset from start and is only checked by FIELD and the
     * ground-projected shapes; FACE is a slab 1.65 thick either side of the plane through start,
     * unbounded sideways.
     */
    public boolean reaches(Vec3 point) {
        double height = Math.abs(point.y - start.y);
        return switch (shape) {
            case FACE -> Math.abs(point.subtract(start).dot(
                Vec3.atLowerCornerOf(face.getNormal()))) <= 1.65;
            // Drops the point onto the face plane before measuring, so the distance to the segment
            // ignores depth, which is checked separately.
            case CHAIN -> {
                Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
                double depth = point.subtract(start).dot(normal);
                yield Math.abs(depth) <= 1.65 && segmentDistance(
                    point.subtract(normal.scale(depth)), start, end) <= width;
            }
            // A disc of radius width around start, compared squared; with width 3 a point 2 blocks
            // away horizontally and 1 up gives 4 <= 9 and 1 <= 2.4.
            case FIELD -> height <= 2.4
                && ground(point).distanceToSqr(start) <= width * width;
            // Full 3D distance to the segment, with no height limit.
            case BEAM -> segmentDistance(point, start, end) <= width;
            case SWEEP, DASH, ECHO, FORECAST, ANVIL, LIGHTNING, VOLLEY ->
                height <= 2.4 && segmentDistance(ground(point), start, end) <= width;
        };
    }

    private Vec3 ground(Vec3 point) {
        return new Vec3(point.x, start.y, point.z);
    }

    /**
     * t is the point's projection onto the segment, clamped to its ends: from (0,0,0) to (4,0,0),
     * the point (6,3,0) gives 24/16 = 1.5, clamped to 1, so the distance is from (4,0,0), about
     * 3.61. A segment with squared length under 1e-6 falls back to the distance to start, avoiding
     * a division by zero.
     */
    public static double segmentDistance(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double length = segment.lengthSqr();
        if (length < 1.0e-6) return point.distanceTo(start);
        double t = Math.clamp(point.subtract(start).dot(segment) / length, 0, 1);
        return point.distanceTo(start.add(segment.scale(t)));
    }

    public CompoundTag toTag() {
        var tag = new CompoundTag();
        tag.putInt("Shape", shape.ordinal());
        tag.putInt("Face", face.get3DDataValue());
        tag.putDouble("X", start.x);
        tag.putDouble("Y", start.y);
        tag.putDouble("Z", start.z);
        tag.putDouble("ToX", end.x);
        tag.putDouble("ToY", end.y);
        tag.putDouble("ToZ", end.z);
        tag.putFloat("Width", width);
        tag.putLong("Shown", shownAt);
        tag.putLong("Strikes", strikesAt);
        tag.putLong("Expires", expiresAt);
        tag.putBoolean("Second", followUp);
        if (subjectId >= 0) tag.putInt("Subject", subjectId);
        return tag;
    }

    public static GridBossCue fromTag(CompoundTag tag) {
        // The shape is looked up by ordinal, so the stored value must be a valid index into
        // Shape.values().
        return new GridBossCue(
            Shape.values()[tag.getInt("Shape")],
            Direction.from3DDataValue(tag.getInt("Face")),
            new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
            new Vec3(
                tag.getDouble("ToX"), tag.getDouble("ToY"), tag.getDouble("ToZ")),
            tag.getFloat("Width"), tag.getLong("Shown"), tag.getLong("Strikes"),
            tag.getLong("Expires"), tag.getBoolean("Second"),
            tag.contains("Subject") ? tag.getInt("Subject") : -1);
    }
}
