/*
 * Defines the lattice of the grid dimension and computes every block in it procedurally. Room
 * centers sit every 64 blocks, at x and z equal to 8 modulo 64 and at y multiples of 64, between
 * tiers -448 and 512. center, epoch and local map any position onto that lattice. stateAt picks
 * the room's layout (boss arena, reserved full cube or generated) and decides from the offset
 * inside the cube whether a block is frame, glass, core, shell, bridge or air. innerBridgeRoots
 * follows GridRoutePlan shafts to list the vertically linked centers.
 */
package com.velnelia.tesseract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class GridSpace {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("velnelia", "tesseract_grid"));
    public static final int PERIOD = 64;
    public static final int FIRST_CENTER_Y = -448;
    public static final int LAST_CENTER_Y = 512;
    public static final BlockPos HOME = new BlockPos(8, 64, 8);
    public static final BlockPos START = HOME.offset(0, -7, 4);
    public static final BlockPos EXIT = HOME.offset(-4, -7, 0);

    private GridSpace() {
    }

    public static boolean insideDimension(Entity entity) {
        return entity.level().dimension().equals(DIMENSION);
    }
    /**
     * Gives the index of the nearest room column. For example, x 39 rounds to 8 for epoch 0, x 40
     * rounds to 72 for epoch 1, and x -25 rounds to -56 for epoch -1.
     */
    public static int epoch(int coordinate) { return Math.floorDiv(nearest(coordinate, 8), PERIOD); }
    public static BlockPos center(BlockPos pos) {
        return new BlockPos(nearest(pos.getX(), 8), nearest(pos.getY(), 0), nearest(pos.getZ(), 8));
    }
    private static int nearest(int coordinate, int origin) {
        // Rounds to the closest value of the form origin plus a multiple of 64, with ties going
        // up. For example, 40 with origin 8 gives floorDiv(64, 64) = 1, so the result is 72.
        return Math.floorDiv(coordinate - origin + PERIOD / 2, PERIOD) * PERIOD + origin;
    }
    /**
     * Measures from the center of the room's center block, so the room's center block itself spans
     * -0.5 to 0.5.
     */
    public static Vec3 local(Vec3 point) {
        return point.subtract(Vec3.atCenterOf(center(BlockPos.containing(point))));
    }
    /**
     * Chebyshev distance, the largest absolute component.
     */
    public static double radius(Vec3 p) {
        return Math.max(Math.abs(p.x), Math.max(Math.abs(p.y), Math.abs(p.z)));
    }
    public static GridLayout layout(BlockPos pos) {
        // A boss arena layout takes priority over both the reserved and the generated layouts.
        GridBossArenas.Arena arena = GridBossArenas.atCenter(pos);
        if (arena != null) return arena.layout();
        return GridPortalGeometry.reserved(pos) ? GridLayout.fullCube() : GridLayout.at(pos);
    }

    static Direction faceAt(BlockPos pos) {
        return layout(pos).nearestFace(Vec3.atLowerCornerOf(pos.subtract(center(pos))));
    }
    static boolean validTier(int y) { return y >= FIRST_CENTER_Y && y <= LAST_CENTER_Y; }

    /**
     * Returns false for centers within 500 of x = 0 and for reserved centers. Centers at x 520 or
     * -504 on the home row and tier always count as nested. Elsewhere, about one center in three
     * counts, by a seed of the epochs and y / 64.
     */
    public static boolean nested(BlockPos center) {
        if (Math.abs(center.getX()) < 500 || GridPortalGeometry.reserved(center)) return false;
        if ((center.getX() == 520 || center.getX() == -504)
                && center.getY() == HOME.getY() && center.getZ() == HOME.getZ()) return true;
        return Math.floorMod(Mth.getSeed(epoch(center.getX()), center.getY() / PERIOD,
                epoch(center.getZ())), 3) == 0;
    }
    public static int nestedLayers(BlockPos center) {
        if (!nested(center)) return 1;
        // Nested rooms get 2 to 5 layers, and all other rooms get 1.
        return 2 + Math.floorMod(Mth.getSeed(center.getX(), center.getY() + 1, center.getZ()), 4);
    }
    public static boolean hasInterior(BlockPos center) {
        return validTier(center.getY()) && !GridPortalGeometry.reserved(center);
    }
    public static List<BlockPos> innerBridgeRoots(BlockPos position) {
        return innerBridgeRoots(position, ignored -> false);
    }
    /**
     * A blocked root yields only itself. Otherwise the walk descends while the room below has a
     * shaft rising into the next room up and that room is not blocked. It then ascends while the
     * current room has a shaft up and the room above is not blocked. The result is listed from
     * bottom to top, inclusive.
     */
    public static List<BlockPos> innerBridgeRoots(BlockPos position, Predicate<BlockPos> blocked) {
        BlockPos root = center(position);
        if (blocked.test(root)) return List.of(root);
        BlockPos first = root;
        BlockPos last = root;
        while (GridRoutePlan.vertical(first.below(PERIOD)) != null
                && !blocked.test(first.below(PERIOD))) first = first.below(PERIOD);
        while (GridRoutePlan.vertical(last) != null && !blocked.test(last.above(PERIOD))) {
            last = last.above(PERIOD);
        }
        List<BlockPos> roots = new ArrayList<>();
        for (BlockPos node = first; node.getY() <= last.getY(); node = node.above(PERIOD)) roots.add(node);
        return roots;
    }
    /**
     * A column can hold geometry only within 11 of a center in x or 10 in z.
     */
    static boolean hasGeometry(int x, int z) {
        return !GridPortalGeometry.reservedColumn(x, z)
                && (Math.abs(x - nearest(x, 8)) <= 11 || Math.abs(z - nearest(z, 8)) <= 10);
    }

    public static BlockState stateAt(int x, int y, int z) {
        BlockPos center = center(new BlockPos(x, y, z));
        // Positions outside the tier range and in reserved rooms are always air.
        if (!validTier(center.getY()) || GridPortalGeometry.reserved(center)) {
            return Blocks.AIR.defaultBlockState();
        }
        return stateAt(center, new BlockPos(x - center.getX(), y - center.getY(), z - center.getZ()),
                layout(center));
    }
    public static BlockState stateAt(BlockPos center, BlockPos offset, GridLayout layout) {
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int absZ = Math.abs(z);
        // Counts how many cube boundary planes the offset lies on. The floor is always at -8, and
        // the ceiling comes from the layout.
        int faces = (absX == layout.xRadius() ? 1 : 0)
                + (y == -8 || y == layout.ceiling() ? 1 : 0)
                + (absZ == layout.zRadius() ? 1 : 0);
        boolean inCube = absX <= layout.xRadius() && absZ <= layout.zRadius()
                && y >= -8 && y <= layout.ceiling();
        // Edges and corners of the cube are always frame.
        if (inCube && faces >= 2) return layout.frame();

        // Bridges are checked before the cube test, so they can extend outside the cube, but they
        // never replace edges.
        BlockState bridge = GridBridges.stateAt(center, offset, layout);
        if (bridge != null) return bridge;
        if (!inCube) return Blocks.AIR.defaultBlockState();

        boolean nested = nested(center);
        int diagonal = layout.diagonalDepth(offset, nested);
        // For wall cells, a diagonal depth of 0 gives frame and any other value gives glass.
        if (faces == 1) return diagonal == 0 ? layout.frame()
                : GridBlocks.GLASS.get().defaultBlockState();
        BlockPos coreLocal = offset.subtract(layout.core());
        double distanceToCore = radius(Vec3.atLowerCornerOf(coreLocal));
        // The exact core cell is a stasis core for nested rooms at negative x, a tachyon core for
        // other nested rooms, and a window for rooms that are not nested.
        if (distanceToCore == 0.0D) return nested
                ? (center.getX() < 0 ? GridBlocks.STASIS_CORE : GridBlocks.TACHYON_CORE).get().defaultBlockState()
                : GridBlocks.WINDOW.get().defaultBlockState();
        // In nested rooms, the cell directly below the core is also a window.
        if (nested && coreLocal.equals(new BlockPos(0, -1, 0))) {
            return GridBlocks.WINDOW.get().defaultBlockState();
        }
        // A shell at radius 2 always exists, and nested rooms add one at radius 4. The nested
        // radius-2 shell uses depth 2 and all other shells use depth 1.
        if (distanceToCore == 2.0D || (nested && distanceToCore == 4.0D)) {
            int depth = nested && distanceToCore == 2.0D ? 2 : 1;
            if (isCoreFrame(coreLocal, (int) distanceToCore)) return layout.innerFrame(depth);
            if (diagonal != -1) return diagonal == 0 ? layout.frame() : layout.innerFrame(diagonal);
            return layout.field(depth);
        }
        if (diagonal != -1) {
            return diagonal == 0 ? layout.frame() : layout.innerFrame(diagonal);
        }
        // Beyond this point, nested rooms and the space inside the radius-2 shell stay air.
        if (nested || distanceToCore < 2.0D) {
            return Blocks.AIR.defaultBlockState();
        }
        // Altered layouts skip the decorative lattice below.
        if (layout.altered()) return Blocks.AIR.defaultBlockState();
        int outer = Math.max(absX, Math.max(absY, absZ));
        int inner = Math.min(absX, Math.min(absY, absZ));
        int atDepth = (absX == outer ? 1 : 0) + (absY == outer ? 1 : 0)
                + (absZ == outer ? 1 : 0);
        // Keeps only cells at a Chebyshev radius of 3 to 7 whose smallest component is within 1 of
        // the largest and where at least two components reach the largest. For example, (3, 3, 2)
        // gives inner frame and (6, 6, 6) gives frame.
        if (outer <= 2 || outer >= 8 || outer - inner > 1 || atDepth < 2) {
            return Blocks.AIR.defaultBlockState();
        }
        return outer < 5 ? layout.innerFrame(1) : layout.frame();
    }

    /** Whether the offset lies on an edge of the two-block shell around the core. */
    public static boolean isCoreFrame(BlockPos local) { return isCoreFrame(local, 2); }

    /**
     * Requires at least two components at ±radius and no component beyond it. So (2, 2, 0) passes,
     * (2, 1, 0) fails with one face, and (3, 2, 2) fails because its Chebyshev radius is 3.
     */
    static boolean isCoreFrame(BlockPos local, int radius) {
        int faces = (Math.abs(local.getX()) == radius ? 1 : 0)
                + (Math.abs(local.getY()) == radius ? 1 : 0)
                + (Math.abs(local.getZ()) == radius ? 1 : 0);
        return faces >= 2 && radius(Vec3.atLowerCornerOf(local)) == radius;
    }
}
