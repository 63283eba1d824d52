/*
 * Computes the straight segment an eye fires along inside a box-shaped room and tests whether a
 * ray strikes a pupil. trace raises the feet position to the pivot, turns pitch and yaw into a
 * direction, and asks reach for the distance to each axis's wall; the smallest of the three is
 * where the line stops. hitsPupil is a separate plane-crossing test that shares no state with
 * trace.
 */
package com.velnelia.entity;

import com.velnelia.tesseract.GridBossArenas;

import net.minecraft.world.phys.Vec3;

/// The line one eye fires along: from just past the pupil out to the room wall.
public final class EyeBeam {
	/// Height of the eye's pivot above the given feet position.
	public static final double PIVOT_HEIGHT = 2.75;
	/// Distance along the eye's axis from the pivot at which the line begins.
	public static final double PUPIL_DEPTH = 2.640_625;

	private EyeBeam() {
	}

	/// The one line, from the pupil to the first wall it reaches.
	public record Line(Vec3 start, Vec3 end) {
	}

	/// The segment the eye fires along in the eye arena.
	public static Line trace(final Vec3 feet, final float pitch, final float yaw) {
		// Fixes the room to the eye arena's middle, with 9.46 as the distance from that middle to
		// each wall.
		return trace(feet, pitch, yaw, GridBossArenas.Arena.EYE.middle(), 9.46);
	}

	/// Room and wall are parameters so the trace can run without a Level. The line never ends before
	/// PUPIL_DEPTH.
	static Line trace(final Vec3 feet, final float pitch, final float yaw, final Vec3 room, final double wall) {
		final Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
		final Vec3 pivot = feet.add(0.0, PIVOT_HEIGHT, 0.0);
		final Vec3 offset = pivot.subtract(room);
		// Each axis gives the distance to the wall the direction moves toward, and the nearest one
		// ends the line. Example: offset.x 2 and dir.x 1 against wall 9.46 gives 7.46; if y and z
		// give more, 7.46 is the hit.
		final double hit = Math.min(reach(offset.x, dir.x, wall),
				Math.min(reach(offset.y, dir.y, wall), reach(offset.z, dir.z, wall)));
		// A pivot at or past a wall gives a hit at or below PUPIL_DEPTH, which max turns into a
		// zero-length line at the pupil.
		return new Line(pivot.add(dir.scale(PUPIL_DEPTH)), pivot.add(dir.scale(Math.max(PUPIL_DEPTH, hit))));
	}

	/// Whether a ray from start along direction, moving against facing, crosses the pupil's plane within
	/// reach and passes within 0.9 blocks of the pupil.
	static boolean hitsPupil(final Vec3 pupil, final Vec3 facing, final Vec3 start, final Vec3 direction, final double reach) {
		final double toward = facing.dot(direction);
		if (toward >= -0.01) {
			return false;
		}
		// Distance along direction to the plane through the pupil perpendicular to facing.
		// Example: start 5 blocks in front of the pupil along facing, with direction pointing
		// straight back, gives toward -1 and t 5.
		final double t = pupil.subtract(start).dot(facing) / toward;
		// A small negative t is allowed so a start just past the plane still counts.
		if (t < -0.15 || t > reach) {
			return false;
		}
		// 0.81 is 0.9 squared, so the crossing point must lie within 0.9 blocks of the pupil.
		return start.add(direction.scale(t)).distanceToSqr(pupil) <= 0.81;
	}

	/// Distance along the ray until the origin reaches the wall on one axis (moving by speed). Parallel
	/// coordinates never arrive.
	private static double reach(final double origin, final double speed, final double wall) {
		// copySign picks the +wall or -wall face the coordinate moves toward; a near-zero speed
		// reports infinity so that axis never wins the min in trace.
		return Math.abs(speed) < 1.0e-6 ? Double.POSITIVE_INFINITY : (Math.copySign(wall, speed) - origin) / speed;
	}
}
