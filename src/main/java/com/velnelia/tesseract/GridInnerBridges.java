/*
 * Supplies geometry for bridges that join a chamber to the one 64 blocks above it through one of
 * its four walls. planned asks GridRoutePlan for the wall, and a Link then gives deck and opening
 * positions, whether a body is in the bridge shaft, and how far it has climbed. support and
 * mountAt test a body in a wall lane of a reserved node against PRESENT_BRIDGE blocks that have a
 * deck. mountAt also computes a collision-checked spot that carries a player over the chamber rim
 * onto the deck.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Bridges linking a chamber to the one 64 blocks above it along one of its walls.
public final class GridInnerBridges {
	private static final int RADIUS = 8;
	/**
	 * This is 8.5, the distance from a node centre to the outer face of its 8-block shell.
	 */
	private static final double APERTURE = RADIUS + 0.5;
	private static final Direction[] WALLS = {
		Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
	};

	private GridInnerBridges() {}

	/// The link planned for the vertical route at lowerRoot, or null.
	public static Link planned(BlockPos lowerRoot) {
		Direction wall = GridRoutePlan.vertical(lowerRoot);
		return wall == null ? null : new Link(lowerRoot, wall);
	}

	public record Link(BlockPos lower, Direction wall) {
		public BlockPos upper() { return lower.above(64); }

		public Direction width() {
			// width is the horizontal axis lying along the wall: z (SOUTH) for east or west walls,
			// and x (EAST) for north or south walls.
			return wall.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
		}

		BlockPos deck(int y, int lateral) {
			return lower.relative(wall, RADIUS).relative(width(), lateral).atY(y);
		}

		BlockPos deckAt(Vec3 body) {
			double across = GridPortalGeometry.along(body.subtract(Vec3.atCenterOf(lower)), width());
			// The lateral offset is rounded to the nearest block; for example, across = 1.4 gives
			// floor(1.9) = 1.
			return deck(BlockPos.containing(body).getY(), (int) Math.floor(across + 0.5));
		}

		BlockPos opening(boolean top, int inward, int lateral) {
			// Openings sit 8 blocks below the upper node or 8 above the lower node, and inward
			// steps back from the wall plane toward the centre.
			BlockPos node = top ? upper().below(RADIUS) : lower.above(RADIUS);
			return node.relative(wall, RADIUS - inward).relative(width(), lateral);
		}

		public boolean connects(BlockPos node) { return lower.equals(node) || upper().equals(node); }

		public BlockPos other(BlockPos node) { return lower.equals(node) ? upper() : lower; }

		public boolean contains(Vec3 body) {
			// The shaft spans from lower.y + 8 to lower.y + 57; with lower at y = 0, a body at y =
			// 60 is outside it.
			if (body.y < lower.getY() + APERTURE - 0.5 || body.y > upper().getY() - APERTURE + 1.5)
				return false;
			return inLane(body.subtract(Vec3.atCenterOf(lower)), wall);
		}

		public double progress(Vec3 body) {
			double from = lower.getY() + 0.5 + APERTURE;
			// Progress is 0 at lower.y + 9 and reaches 1 at lower.y + 56, and it is clamped
			// outside that range.
			return Math.clamp((body.y - from) / 47.0, 0.0, 1.0);
		}
	}

	/// The wall whose bridge deck supports the body, or null.
	static Direction support(Level level, Vec3 body, BlockPos center) {
		// A body within 7.5 blocks of the node centre vertically is inside the chamber and not on
		// a bridge; for example, an offset of 3 gives |2.5| < 7.5 and returns null.
		if (!GridPortalGeometry.reserved(center) || Math.abs(body.y - center.getY() - 0.5) < 7.5)
			return null;
		Vec3 relative = body.subtract(Vec3.atCenterOf(center));
		int y = BlockPos.containing(body).getY();
		for (Direction wall : WALLS) {
			if (!inLane(relative, wall)) continue;
			BlockPos landing = center.relative(wall, RADIUS).atY(y);
			// The landing shifts along the wall to the body's own block column, so the deck under
			// the player is checked and not the wall's centre.
			landing = wall.getAxis() == Direction.Axis.X
				? landing.offset(0, 0, BlockPos.containing(body).getZ() - center.getZ())
				: landing.offset(BlockPos.containing(body).getX() - center.getX(), 0, 0);
			// The blocks one above and one below are also checked, so a body straddling a block
			// boundary still finds the deck.
			if (hasDeck(level, landing) || hasDeck(level, landing.above()) || hasDeck(level, landing.below()))
				return wall;
		}
		return null;
	}

	/// Returns the position for mounting the bridge deck at the chamber rim, or null
	/// to let normal collision resolve it.
	static Vec3 mountAt(Player player, BlockPos center, Direction face, Direction wall) {
		if (!GridPortalGeometry.reserved(center) || face.getAxis() != Direction.Axis.Y
			|| !wall.getAxis().isHorizontal())
			return null;
		var level = player.level();
		Vec3 middle = Vec3.atCenterOf(center);
		Vec3 body = GridGravity.body(player);
		double height = player.getBbHeight();
		double halfWidth = player.getBbWidth() * 0.5;
		Vec3 local = body.subtract(Vec3.atCenterOf(center));
		double distance = GridPortalGeometry.along(local, wall);
		double across = wall.getAxis() == Direction.Axis.X ? local.z : local.x;
		double vertical = GridPortalGeometry.along(local, face);
		// The player must be 5.18 to 7.47 blocks toward the wall, within 1.49 across the lane, and
		// vertically close to the rim, or normal collision handles the movement.
		if (distance < 5.18 || distance > 7.47
			|| Math.abs(across) > 1.49
			|| vertical < 7.5 - height * 0.5 - 0.4
			|| vertical > RADIUS + 0.85)
			return null;
		Direction width = wall.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
		// The clamp keeps the whole box within ±1.48 of the lane centre; for example, a half width
		// of 0.3 limits the centre to ±1.18.
		double lateralCenter = Math.clamp(across, -1.48 + halfWidth, 1.48 - halfWidth);
		int lateral = (int) Math.floor(lateralCenter + 0.5);
		// The rim block is 8 along face and 8 along wall. It needs a deck one step further along
		// face and two empty blocks on its inward side.
		BlockPos rim = center.relative(face, RADIUS).relative(wall, RADIUS).relative(width, lateral);
		if (!level.hasChunkAt(rim) || !hasDeck(level, rim.relative(face))
			|| !level.isEmptyBlock(rim.relative(wall.getOpposite()))
			|| !level.isEmptyBlock(rim.relative(wall.getOpposite(), 2)))
			return null;
		// This places the body edge 0.003 short of the 7.5 plane.
		double contact = 7.5 - height * 0.5 - 0.003;
		Vec3 lane = middle.relative(wall, contact).relative(width, lateralCenter);
		AABB aligned = GridGravity.boundsAt(player, lane.relative(face, vertical), wall);
		// Two end heights are tried, and the current height is never lowered. A landing is taken
		// when the box sweeps there without collision and a 0.07 nudge toward the wall does
		// collide, which shows that it rests against the deck side.
		for (double end : new double[]{7.52 + halfWidth, 8.54}) {
			Vec3 landing = lane.relative(face, Math.max(end, vertical));
			AABB next = GridGravity.boundsAt(player, landing, wall);
			if (level.noCollision(player, aligned.minmax(next))
				&& !level.noCollision(player, next.move(Vec3.ZERO.relative(wall, 0.07))))
				return landing;
		}
		return null;
	}

	private static boolean hasDeck(Level level, BlockPos pos) {
		var state = level.getBlockState(pos);
		return state.is(GridBlocks.PRESENT_BRIDGE.get()) && GridBridgeBlock.hasDeck(state);
	}

	private static boolean inLane(Vec3 relative, Direction wall) {
		double along = GridPortalGeometry.along(relative, wall);
		double across = wall.getAxis() == Direction.Axis.X ? relative.z : relative.x;
		// The lane is 5.45 to 7.25 blocks toward the wall and at most 1.78 blocks to either side.
		return along >= 5.45 && along <= 7.25
			&& Math.abs(across) <= 1.78;
	}
}
