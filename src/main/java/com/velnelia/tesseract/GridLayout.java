/*
 * Describes a chamber shape: x and z radii, floor, ceiling, a core offset and an extreme sign (-1
 * past, 0 normal, 1 future). Shared instances are chosen by x through at, and legacy shapes by
 * epoch through legacyAt. Each instance builds its diagonal block sets once at construction for
 * diagonalDepth. Frame and field states get their phase properties from extreme and the boundary
 * depth.
 */
package com.velnelia.tesseract;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/// Per-column room shape of the Grid.
public final class GridLayout {
	/// X distance from the origin at which the past and future layouts begin.
	public static final int ERA_START = 1000;
	/**
	 * Legacy shapes apply only when |epoch| is 47 or more.
	 */
	static final int LEGACY_EXTREME_LAYER = 47;
	public static final int FLOOR = -8;
	public static final int CORE_RADIUS = 2;
	static final int NESTED_RADIUS = 4;
	/**
	 * With radius 8 and floor -8, this is a 17-block cube centred on the column.
	 */
	private static final GridLayout NORMAL = new GridLayout(8, 8, 8, BlockPos.ZERO, 0);
	private static final GridLayout PAST = new GridLayout(8, 8, 8, BlockPos.ZERO, -1);
	private static final GridLayout FUTURE = new GridLayout(8, 8, 8, BlockPos.ZERO, 1);

	// Legacy layouts, resolved by legacyAt.
	private static final GridLayout STASIS = new GridLayout(11, 10, 3, new BlockPos(-3, -2, -3), -1);
	private static final GridLayout STASIS_OFFSET = new GridLayout(10, 9, 4, new BlockPos(3, -2, -3), -1);
	private static final GridLayout TACHYON = new GridLayout(6, 7, 14, new BlockPos(1, 4, -1), 1);
	private static final GridLayout TACHYON_OFFSET = new GridLayout(7, 8, 12, new BlockPos(0, 5, -2), 1);
	private final int xRadius;
	private final int zRadius;
	private final int floor;
	private final int ceiling;
	private final BlockPos core;
	private final int extreme;
	/**
	 * Plain diagonals exist only for altered layouts, so NORMAL's set is empty.
	 */
	private final Set<BlockPos> diagonals;
	private final Set<BlockPos> nestedOuterDiagonals;
	private final Set<BlockPos> nestedInnerDiagonals;

	private GridLayout(int xRadius, int zRadius, int ceiling, BlockPos core, int extreme) {
		this(xRadius, zRadius, FLOOR, ceiling, core, extreme);
	}

	private GridLayout(
		int xRadius, int zRadius, int floor, int ceiling, BlockPos core, int extreme
	) {
		this.xRadius = xRadius;
		this.zRadius = zRadius;
		this.floor = floor;
		this.ceiling = ceiling;
		this.core = core;
		this.extreme = extreme;
		diagonals = extreme == 0 ? Set.of() : buildDiagonals(0, CORE_RADIUS);
		nestedOuterDiagonals = buildDiagonals(0, NESTED_RADIUS);
		nestedInnerDiagonals = buildDiagonals(NESTED_RADIUS, CORE_RADIUS);
	}

	static GridLayout arena(int x, int z, int height) {
		// Arenas are vertically symmetric, with the floor at -height.
		return new GridLayout(x, z, -height, height, BlockPos.ZERO, 0);
	}

	public static GridLayout at(BlockPos column) { return at(column.getX(), column.getZ()); }

	public static GridLayout at(int x, int z) {
		// Both bounds are inclusive: x = -1000 is PAST, while x = -999 is NORMAL.
		if (x <= -ERA_START) return PAST;
		if (x >= ERA_START) return FUTURE;
		// Between the eras the layout is normal.
		return NORMAL;
	}

	/// Legacy layout of a node, chosen by its epoch.
	static GridLayout legacyAt(BlockPos node) {
		int epoch = GridSpace.epoch(node.getX());
		if (Math.abs(epoch) < LEGACY_EXTREME_LAYER) return NORMAL;
		int z = node.getZ();
		// One bit of a seed built from the x and z epochs picks the offset variant, so the choice
		// is fixed per epoch pair.
		boolean offset = (Mth.getSeed(epoch, 6, GridSpace.epoch(z)) & 1L) != 0L;
		if (epoch < 0) return offset ? STASIS_OFFSET : STASIS;
		return offset ? TACHYON_OFFSET : TACHYON;
	}

	/// Always the normal layout.
	static GridLayout fullCube() { return NORMAL; }

	public int xRadius() { return xRadius; }

	public int zRadius() { return zRadius; }

	public int ceiling() { return ceiling; }

	public BlockPos core() { return core; }

	public boolean altered() { return extreme != 0; }

	/**
	 * The display radius is never below 8, even for small legacy shapes.
	 */
	public int displayRadius() { return Math.max(8, Math.max(ceiling, Math.max(xRadius, zRadius))); }

	int surface(Direction face) {
		return switch (face) {
			case DOWN -> floor;
			case UP -> ceiling;
			case EAST -> xRadius;
			case WEST -> -xRadius;
			case SOUTH -> zRadius;
			case NORTH -> -zRadius;
		};
	}

	public boolean contains(Vec3 local) {
		return Math.abs(local.x) <= xRadius + 0.5
			&& Math.abs(local.z) <= zRadius + 0.5
			&& local.y >= floor - 0.5
			&& local.y <= ceiling + 0.5;
	}

	Direction nearestFace(Vec3 local) {
		// Points outside the box or at its centre fall back to DOWN.
		if (!contains(local) || GridSpace.radius(local) < 0.01) return Direction.DOWN;
		// Each axis is scaled by its half extent, using the floor below the centre and the ceiling
		// above it. For example, NORMAL at (0, -4, 6) gives -0.47 and 0.71, so the result is
		// SOUTH.
		return Direction.getNearest(
			local.x / (xRadius + 0.5),
			local.y / (local.y < 0 ? -floor + 0.5 : ceiling + 0.5),
			local.z / (zRadius + 0.5)
		);
	}

	/// Returns the morph depth of a diagonal block, or -1 when it is not diagonal.
	int diagonalDepth(BlockPos offset, boolean nested) {
		if (!nested) return diagonals.contains(offset) ? 0 : -1;
		// The inner set is checked first, so a block in both sets reports depth 1.
		if (nestedInnerDiagonals.contains(offset)) return 1;
		return nestedOuterDiagonals.contains(offset) ? 0 : -1;
	}

	BlockState frame() {
		// These are identity checks, so only the four legacy instances get solid blocks here.
		if (this == STASIS || this == STASIS_OFFSET)
			return GridBlocks.SOLID_STASIS.get().defaultBlockState();
		if (this == TACHYON || this == TACHYON_OFFSET)
			return GridBlocks.SOLID_TACHYON.get().defaultBlockState();
		return GridBlocks.FRAME.get().defaultBlockState();
	}

	public BlockState innerFrame(int depth) {
		if (this == PAST) return GridBlocks.SOLID_STASIS.get().defaultBlockState();
		if (this == FUTURE) return GridBlocks.SOLID_TACHYON.get().defaultBlockState();
		return phaseState(GridBlocks.FRAME.get().defaultBlockState(), depth);
	}

	BlockState field(int depth) {
		return phaseState(GridBlocks.FIELD.get().defaultBlockState(), depth);
	}

	private BlockState phaseState(BlockState state, int depth) {
		// Alternate each successive boundary between the forward and past matrices.
		boolean reversed = (depth & 1) != 0;
		return state.setValue(GridFrameBlock.FIXED, altered())
			.setValue(GridFrameBlock.REVERSED, extreme < 0 ^ reversed);
	}

	private Set<BlockPos> buildDiagonals(int outerRadius, int innerRadius) {
		var blocks = new HashSet<BlockPos>();
		int[] signs = {-1, 1};
		for (int x : signs) for (int y : signs) for (int z : signs) {
			// An outer radius of 0 starts at the box corners on the floor or ceiling; otherwise it
			// starts at cube corners around the core.
			BlockPos origin = outerRadius == 0
				? new BlockPos(x * xRadius, y < 0 ? floor : ceiling, z * zRadius)
				: core.offset(x * outerRadius, y * outerRadius, z * outerRadius);
			BlockPos goal = core.offset(x * innerRadius, y * innerRadius, z * innerRadius);
			BlockPos delta = goal.subtract(origin);
			// When steps is 0 the loop never runs, so the division inside it cannot be by zero.
			int steps = (int) GridSpace.radius(Vec3.atLowerCornerOf(delta));
			var current = origin.mutable();
			for (int step = 1; step <= steps; step++) {
				float progress = (float) step / steps;
				int nextX = origin.getX() + Math.round(progress * delta.getX());
				int nextY = origin.getY() + Math.round(progress * delta.getY());
				int nextZ = origin.getZ() + Math.round(progress * delta.getZ());
				// X, Y and Z change one at a time, and each intermediate block is added, so
				// consecutive blocks share a face. The starting corner itself is never added.
				current.setX(nextX);
				blocks.add(current.immutable());
				current.setY(nextY);
				blocks.add(current.immutable());
				current.setZ(nextZ);
				blocks.add(current.immutable());
			}
		}
		// The result is an immutable copy, so the per-instance sets cannot change after
		// construction.
		return Set.copyOf(blocks);
	}
}
