/*
 * Decides which grid roots host an eye arena and tracks each arena's lock, boss claim, spawning
 * and defeat. A root qualifies through a seed-mixed hash of its packed position, and an arena is
 * the depth-1 room whose route root qualifies. The arena stays locked until defeat sets the
 * route's eyeDefeated. The route's eyeId, retryEyeAt and defeat flags are state shared by prepare,
 * accepts and defeat, and each change is persisted through setDirty.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.GridBoss;
import com.velnelia.registry.ChronoEntityTypeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;

public final class GridEyeRooms {
	private static final int SEARCH_RADIUS = 64;
	/**
	 * The loops run from -12 to 12, which gives 25 columns along each horizontal axis.
	 */
	private static final int PREVIEW_RADIUS = 12; // 25 by 25 columns

	private GridEyeRooms() {}

	static boolean candidate(ServerLevel level, BlockPos root) {
		return candidate(level.getSeed(), root);
	}

	static boolean candidate(long seed, BlockPos root) {
		// Roots closer than 500 blocks to x = 0, or roots without an interior, are never sites;
		// the cast to long keeps Math.abs from overflowing on Integer.MIN_VALUE.
		if (Math.abs((long) root.getX()) < 500L || !GridSpace.hasInterior(root)) return false;
		// Mixing the seed into the packed position makes the same world always produce the same
		// sites. Because the low eight bits of the mixed value must all be zero, roughly one root
		// in 256 passes.
		long v = root.asLong() ^ seed;
		v += 7221355616431740205L;
		v = (v ^ v >>> 30) * -4658895280553007687L;
		v = (v ^ v >>> 27) * -7723592293110705685L;
		return ((v ^ v >>> 31) & 255L) == 0L;
	}

	static boolean site(ServerLevel level, GridDepthRooms.Room room) {
		return room != null && candidate(level, room.route().root);
	}

	static boolean arena(ServerLevel level, GridDepthRooms.Room room) {
		// Only the depth-1 room of a qualifying route is the arena; deeper rooms on the same route
		// are not.
		return room != null && room.depth() == 1 && site(level, room);
	}

	static boolean locked(ServerLevel level, GridDepthRooms.Room room) {
		return arena(level, room) && !room.route().eyeDefeated;
	}

	/// Locked arenas stay inactive on Peaceful.
	static boolean active(ServerLevel level, GridDepthRooms.Room room) {
		return level.getDifficulty() != Difficulty.PEACEFUL && locked(level, room);
	}

	/// Only a nested-eye boss inside its locked arena is accepted; the first one
	/// found claims the arena.
	public static boolean accepts(ServerLevel level, GridBoss boss) {
		if (!boss.nestedEye()) return false;
		GridDepthRooms rooms = GridDepthRooms.of(level);
		// find may return null, and locked handles that through arena's null check.
		GridDepthRooms.Room arena = rooms.find(boss.roomCenter());
		if (!locked(level, arena)
			|| !boss.containsCombatant(boss.getBoundingBox().getCenter()))
			return false;
		GridDepthRooms.Route route = arena.route();
		// The first qualifying boss stores its UUID as the claim, and a boss with any other UUID
		// fails the final equality check.
		if (route.eyeId == null) {
			route.eyeId = boss.getUUID();
			rooms.setDirty();
		}
		return route.eyeId.equals(boss.getUUID());
	}

	/// Glass within the arena's shell around a reserved node is protected.
	static boolean protectedGlass(ServerLevel level, BlockPos pos) {
		if (!level.dimension().equals(GridSpace.DIMENSION)) return false;
		BlockPos center = GridSpace.center(pos);
		if (!GridPortalGeometry.reserved(center)) return false;
		BlockPos local = pos.subtract(center);
		int radius = Math.max(Math.abs(local.getX()), Math.max(Math.abs(local.getY()), Math.abs(local.getZ())));
		return radius <= 8
			&& arena(level, GridDepthRooms.of(level).find(center));
	}

	/// Ensures the glass shell and spawns the eye once the active arena is loaded.
	static boolean prepare(ServerLevel level, GridDepthRooms.Room room) {
		// A route that is not ready, or an arena that is on Peaceful, defeated or not an arena,
		// never spawns anything.
		if (!active(level, room) || !room.route().ready) return false;
		BlockPos center = room.node();
		if (!GridDepthRooms.loaded(level, center, 8, 8)) return false;
		// Until the eye is cleared, the entrance must be loaded as well.
		BlockPos entrance = room.atDepth(0).entrance();
		if (!room.route().eyeCleared && !GridDepthRooms.loaded(level, entrance, 2, 2))
			return false;
		GridDepthRooms rooms = GridDepthRooms.of(level);
		GridDepthRooms.Route route = room.route();
		// The glass shell has to be in place before an eye is spawned or counted as present.
		if (!rooms.ensureGlassShell(level, room)) return false;
		// A live boss already holding the claim means there is nothing to spawn.
		if (route.eyeId != null && level.getEntity(route.eyeId) instanceof GridBoss) return true;
		long now = level.getGameTime();
		// retryEyeAt throttles attempts, and entities in the node's chunk must be loaded so that
		// an existing eye is not duplicated.
		if (now < route.retryEyeAt || !level.areEntitiesLoaded(new ChunkPos(center).toLong()))
			return false;
		GridBoss eye = ChronoEntityTypeRegistry.LIVING_TESSERACT.get().create(level);
		if (eye == null) return false;
		eye.placeInInnerEye(center);
		// eyeId is set before addFreshEntity, so accepts sees the new eye's UUID as the claim. On
		// failure the previous id is restored, but the 80-tick retry delay still applies.
		UUID previous = route.eyeId;
		route.eyeId = eye.getUUID();
		route.retryEyeAt = now + 80L;
		if (level.addFreshEntity(eye)) {
			rooms.setDirty();
			return true;
		}
		route.eyeId = previous;
		return false;
	}

	public static void defeat(ServerLevel level, BlockPos center) {
		GridDepthRooms rooms = GridDepthRooms.of(level);
		GridDepthRooms.Room arena = rooms.find(center);
		// A missing, already defeated or non-arena room leaves the state unchanged, so a repeated
		// defeat call does nothing.
		if (!locked(level, arena)) return;
		arena.route().eyeDefeated = true;
		arena.route().eyeId = null;
		rooms.setDirty();
	}

	/// Lists the candidate roots in the 25 by 25 column square around origin.
	static List<BlockPos> nearbySites(ServerLevel level, BlockPos origin) {
		var sites = new ArrayList<BlockPos>();
		for (int gx = -PREVIEW_RADIUS; gx <= PREVIEW_RADIUS; gx++)
			for (int gz = -PREVIEW_RADIUS; gz <= PREVIEW_RADIUS; gz++) {
				// Columns are 64 blocks apart, and y runs from -448 to 512 in 16 steps, so 25 × 25
				// × 16 = 10,000 roots are tested.
				BlockPos column = origin.offset(gx * 64, 0, gz * 64);
				for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
					BlockPos root = column.atY(y);
					if (candidate(level, root)) sites.add(root);
				}
			}
		return List.copyOf(sites);
	}

	/// Finds the nearest site not yet defeated inside the world border. Defeated
	/// arenas are skipped.
	static BlockPos nearest(ServerLevel level, BlockPos origin) {
		GridDepthRooms rooms = GridDepthRooms.of(level);
		// The grid is centred on the node that contains origin, but distances are measured from
		// origin itself.
		BlockPos node = GridSpace.center(origin);
		BlockPos best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		// This scans 129 by 129 columns, each 64 blocks apart.
		for (int gx = -SEARCH_RADIUS; gx <= SEARCH_RADIUS; gx++)
			for (int gz = -SEARCH_RADIUS; gz <= SEARCH_RADIUS; gz++) {
				BlockPos column = node.offset(gx * 64, 0, gz * 64);
				if (!level.getWorldBorder().isWithinBounds(column)) continue;
				for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
					BlockPos root = column.atY(y);
					if (!candidate(level, root)) continue;
					double distance = root.distSqr(origin);
					// Distance is checked before the room lookup, so rooms are looked up only for
					// closer sites. With ">=" an equally distant site found later never replaces
					// an earlier one.
					if (distance >= bestDistance) continue;
					GridDepthRooms.Room known = rooms.find(root);
					// A site that has no room yet counts as not defeated.
					if (known == null || !known.route().eyeDefeated) {
						best = root;
						bestDistance = distance;
					}
				}
			}
		return best;
	}
}
