/*
 * Fills whole room-wide slices with grate blocks to box in a player, adding each cell it sets to
 * the caller's set. build reads the player's cell, surface-down direction and motion to rank
 * candidate directions, asks emptyPlane for a slice at growing distances along each, and hands
 * chosen slices to place. A slice is rejected when it touches the eye or any combatant, so a grate
 * is never set inside a fighter. The room centre and wall distance come from the boss on every
 * call; nothing is kept between calls.
 */
package com.velnelia.entity;

import com.velnelia.tesseract.EyeGrateBlock;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.core.Direction.AxisDirection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Builds the eye's grate planes around a player, recording every placed cell.
final class EyeGrating {
	/// Distances from the player's cell tried for the first plane, in order.
	private static final int[] NEAR_OFFSETS = {2, 3, 1, 4, 5};
	/// Distances from the player's cell tried for the crossing plane, in order.
	private static final int[] SECOND_OFFSETS = {3, 4, 2, 5, 1};

	private EyeGrating() {
	}

	/// Places one grate plane, or with more than one requested, a plane plus a crossing plane on another
	/// axis. Directions are tried from the player's movement, facing and sides; in each direction only the
	/// nearest usable plane is considered. Without a crossing, the first usable plane is placed alone.
	static void build(final ServerLevel level, final GridBoss boss, final ServerPlayer player, final Set<BlockPos> placed, final int planes) {
		final Vec3 body = GridGravity.body(player);
		final BlockPos cell = BlockPos.containing(body);
		final Direction down = GridGravity.down(player);
		// Motion since the last tick, taken from the previous position rather than the delta
		// movement.
		final Vec3 velocity = player.position().subtract(player.xo, player.yo, player.zo);
		final Vec3 tangent = GridMobSurfaces.tangent(velocity, down);
		// Airborne with squared speed above 0.025 uses the raw velocity; otherwise the
		// along-surface part of velocity if its squared length tops 0.0025; a still player falls
		// back to where they face.
		final Vec3 intent = !player.onGround() && velocity.lengthSqr() > 0.025
				? velocity
				: tangent.lengthSqr() > 0.0025
				? tangent
				: GridMobSurfaces.forward(player, down);
		final Direction ahead = Direction.getNearest(intent.x, intent.y, intent.z);
		final Vec3 forward = GridMobSurfaces.forward(player, down);
		final Direction travel = Direction.getNearest(forward.x, forward.y, forward.z);
		final Vec3 up = Vec3.atLowerCornerOf(down.getNormal());
		final Vec3 rightVec = up.cross(forward);
		final Direction side = Direction.getNearest(rightVec.x, rightVec.y, rightVec.z);
		// Bounding boxes of every non-spectator player in the combat area, used to reject any
		// slice that would enclose someone.
		final List<AABB> occupants = level.players().stream()
				.filter(candidate -> !candidate.isSpectator())
				.filter(candidate -> boss.containsCombatant(GridGravity.body(candidate)))
				.map(candidate -> candidate.getBoundingBox())
				.toList();
		// Several candidates can map to the same direction; the set makes each be searched once.
		EnumSet<Direction> tried = EnumSet.noneOf(Direction.class);
		final BlockPos centre = boss.roomCenter();
		final int reach = (int) boss.eyeWall();
		Plane first = null;
		// Priority order: where the player is heading, where they face, their sides, the reverses
		// of those, then above and below.
		for (final Direction dir : new Direction[]{
				ahead, travel, side, side.getOpposite(), ahead.getOpposite(), travel.getOpposite(), down.getOpposite(), down}) {
			if (!tried.add(dir)) {
				continue;
			}
			for (final int offset : NEAR_OFFSETS) {
				// Offsets are tried nearest-first as listed, so a slice 2 cells ahead beats one 1
				// cell ahead.
				final Plane plane = emptyPlane(level, dir.getAxis(), cell.relative(dir, offset), centre, reach, boss.getBoundingBox(), occupants);
				if (plane == null) {
					continue;
				}
				// Any planes value other than 1 takes the crossing path below.
				if (planes == 1) {
					place(level, plane, placed);
					return;
				}
				if (first == null) {
					first = plane;
				}
				// The crossing must lie on another axis; at each distance the positive side is
				// tried, then the opposite side.
				for (final Direction second : new Direction[]{down, side, travel, ahead}) {
					if (second.getAxis() == dir.getAxis()) {
						continue;
					}
					for (final int distance : SECOND_OFFSETS) {
						Plane crossing = emptyPlane(level, second.getAxis(), cell.relative(second, distance), centre, reach, boss.getBoundingBox(), occupants);
						if (crossing == null) {
							crossing = emptyPlane(level, second.getAxis(), cell.relative(second.getOpposite(), distance), centre, reach, boss.getBoundingBox(), occupants);
						}
						if (crossing != null) {
							place(level, plane, placed);
							place(level, crossing, placed);
							return;
						}
					}
				}
				// Only the nearest usable slice in a direction is tried for a crossing; a failure
				// moves on to the next direction.
				break;
			}
		}
		// No pairing worked anywhere, so the first usable slice found is placed alone.
		if (first != null) {
			place(level, first, placed);
		}
	}

	private static void place(final ServerLevel level, final Plane plane, final Set<BlockPos> placed) {
		final BlockState model = GridBlocks.EYE_GRATE.get().defaultBlockState()
				.setValue(EyeGrateBlock.AXIS, plane.axis())
				.setValue(EyeGrateBlock.SLOPE, 0);
		for (final BlockPos pos : plane.cells()) {
			// A grate already in the cell keeps its state and marks this plane's axis as its crossing.
			final BlockState existing = level.getBlockState(pos);
			// CROSS stores the new axis ordinal plus one, so X gives 1, Y 2 and Z 3.
			final BlockState state = existing.is(GridBlocks.EYE_GRATE.get())
					? existing.setValue(EyeGrateBlock.CROSS, plane.axis().ordinal() + 1)
					: model;
			// Only cells whose block actually changed are recorded in placed.
			if (level.setBlockAndUpdate(pos, state)) {
				placed.add(pos);
			}
		}
		level.playSound(null, plane.center(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1.6f, 0.68f);
	}

	/// The room-wide slice perpendicular to axis through the given point, with its empty cells. Null when
	/// the slice lies at or past the wall, touches the eye or a combatant, reaches an unloaded chunk, or
	/// has no empty cell.
	private static Plane emptyPlane(final ServerLevel level, final Axis axis, final BlockPos at, final BlockPos centre, final int reach, final AABB eye, final List<AABB> occupants) {
		final BlockPos relative = at.subtract(centre);
		final int coordinate = axis.choose(relative.getX(), relative.getY(), relative.getZ());
		// A slice at the wall distance or beyond is refused; reach is eyeWall truncated, so 9.46
		// gives 9.
		if (Math.abs(coordinate) >= reach) {
			return null;
		} else {
			// Projects the slice onto the line through the room centre along the axis, so it
			// always spans the room evenly.
			final BlockPos center = centre.relative(Direction.fromAxisAndDirection(axis, AxisDirection.POSITIVE), coordinate);
			// The slice is one cell thick on its own axis and reach cells each way on the other
			// two; with reach 9 it spans 19 by 19 cells.
			final int u = axis == Axis.X ? 0 : reach;
			final int v = axis == Axis.Y ? 0 : reach;
			final int w = axis == Axis.Z ? 0 : reach;
			final BlockPos minimum = center.offset(-u, -v, -w);
			final BlockPos maximum = center.offset(u, v, w);
			// Joining the two corner block boxes covers every full block of the slice, so a body
			// only partly inside still counts as touching.
			final AABB region = new AABB(minimum).minmax(new AABB(maximum));
			if (region.intersects(eye) || occupants.stream().anyMatch(region::intersects)) {
				return null;
			} else {
				final List<BlockPos> cells = new ArrayList<>();

				for (final BlockPos pos : BlockPos.betweenClosed(minimum, maximum)) {
					// One unloaded cell drops the whole slice rather than leaving a gap.
					if (!level.hasChunkAt(pos)) {
						return null;
					}

					if (level.isEmptyBlock(pos)) {
						// betweenClosed hands out one reused mutable position, so each kept cell
						// is copied.
						cells.add(pos.immutable());
					}
				}

				return cells.isEmpty() ? null : new Plane(axis, center, cells);
			}
		}
	}

	/// A slice perpendicular to axis through center, and the empty cells to fill in it.
	private record Plane(Axis axis, BlockPos center, List<BlockPos> cells) {
	}
}
