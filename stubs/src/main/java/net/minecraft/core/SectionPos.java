/*
 * Stand-in for Minecraft 1.21.1's SectionPos, holding only what the mod calls.
 */
package net.minecraft.core;

/** A 16x16x16 section coordinate; packed the same way as BlockPos. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) {
        return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }
    public static SectionPos of(long packed) {
        BlockPos p = BlockPos.of(packed);
        return of(p.getX(), p.getY(), p.getZ());
    }
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    /**
     * The game packs sections as 22 bits of x, 22 of z and 20 of y, so this BlockPos layout gives
     * different longs.
     */
    public static long asLong(int x, int y, int z) { return BlockPos.asLong(x, y, z); }
    public static long asLong(BlockPos pos) { return of(pos).asLong(); }
    public long asLong() { return asLong(x, y, z); }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
}
