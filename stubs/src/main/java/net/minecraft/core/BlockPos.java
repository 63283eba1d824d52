/*
 * Stand-in for Minecraft 1.21.1's BlockPos, holding only what the mod calls.
 */
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC =
            StreamCodec.of((buf, pos) -> buf.writeLong(pos.asLong()), buf -> of(buf.readLong()));
    // packed long: x in the top 26 bits, z in the next 26, y in the low 12 (all two's complement)
    private static final int XZ_BITS = 26, Y_BITS = 12;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & (1L << XZ_BITS) - 1) << (XZ_BITS + Y_BITS)
                | ((long) z & (1L << XZ_BITS) - 1) << Y_BITS | ((long) y & (1L << Y_BITS) - 1);
    }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> (XZ_BITS + Y_BITS)), (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)),
                (int) (packed << XZ_BITS >> (XZ_BITS + Y_BITS)));
    }
    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos above() { return above(1); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return below(1); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return north(1); }
    public BlockPos north(int n) { return offset(0, 0, -n); }
    public BlockPos south() { return south(1); }
    public BlockPos south(int n) { return offset(0, 0, n); }
    public BlockPos east() { return east(1); }
    public BlockPos east(int n) { return offset(n, 0, 0); }
    public BlockPos west() { return west(1); }
    public BlockPos west(int n) { return offset(-n, 0, 0); }
    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    public BlockPos immutable() { return this; }
    public Vec3 getCenter() { return Vec3.atCenterOf(this); }
    public Vec3 getBottomCenter() { return Vec3.atBottomCenterOf(this); }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    /** Every position in the box spanned by the two corners, x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Builds the whole box at once and returns a separate BlockPos for each cell, so callers
        // may keep them. The game instead iterates lazily with one MutableBlockPos that it moves
        // on each step, so there a kept position must be copied with immutable().
        List<BlockPos> out = new ArrayList<>();
        for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) out.add(new BlockPos(x, y, z));
        return out;
    }
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }
    /** Positions within the given per-axis reach of the center, nearest (by Manhattan distance) first. */
    public static Iterable<BlockPos> withinManhattan(BlockPos c, int rx, int ry, int rz) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : betweenClosed(-rx, -ry, -rz, rx, ry, rz)) out.add(c.offset(p));
        // The game walks these lazily through one reused mutable position. Here each is a separate
        // object in a fully sorted list. Positions at the same distance stay in betweenClosed's
        // scan order because List.sort is stable, and that order may not match the game's.
        out.sort(Comparator.comparingInt(p -> p.distManhattan(c)));
        return out;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        public MutableBlockPos setX(int x) { this.x = x; return this; }
        public MutableBlockPos setY(int y) { this.y = y; return this; }
        public MutableBlockPos setZ(int z) { this.z = z; return this; }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(x + dx, y + dy, z + dz); }
        public MutableBlockPos move(Direction d) { return move(d.getStepX(), d.getStepY(), d.getStepZ()); }
        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
