/*
 * Moves players between nested grid rooms through their portals and keeps each player's client
 * previews of neighbouring rooms up to date. `tick` runs once per player tick and reads and
 * updates a per-player `Visit`, which holds the last movement sample, cooldowns and the last
 * payloads sent. Crossings found from two successive body samples go to `enter` (deeper),
 * `transfer` (shallower) or `tickBridge` (inner bridges); all relocations go through `landing`,
 * `returnPoint` and `move`. Preview payloads are built from `snapshot`, which keeps a per-level
 * access-ordered cache; `blockChanged` and `chunkUnloaded` must be called so cached block lists
 * are dropped when the world changes.
 */
package com.velnelia.tesseract;

import com.velnelia.network.BranchPortalPayload;
import com.velnelia.network.GridCorePayload;
import com.velnelia.network.GridHorizonPayload;
import com.velnelia.network.GridInnerRoutePayload;
import com.velnelia.network.GridOuterLayersPayload;
import com.velnelia.network.GridParasitePayload;
import com.velnelia.network.GridPortalPayload;
import com.velnelia.network.GridRoomActorsPayload;
import com.velnelia.registry.ChronoSounds;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

public final class GridPortalTravel {
    /**
     * Shared zero-length result for "nothing to preview"; callers only read it.
     */
    private static final int[] EMPTY = new int[0];
    /**
     * Per-player travel state. Weak keys let an entry go once its player object is no longer
     * referenced, even if `leave` was never called.
     */
    private static final Map<ServerPlayer, Visit> VISITS = new WeakHashMap<>();
    /**
     * Per-level snapshot cache keyed by room and origin. Each map is created in access order by
     * `snapshot`, so its first entry is the least recently used.
     */
    private static final Map<ServerLevel, LinkedHashMap<Snapshot, int[]>> SNAPSHOTS = new WeakHashMap<>();
    /**
     * Upper bound on cached snapshots per level; `snapshot` evicts the least recently used entry
     * once the size goes past it.
     */
    private static final int SNAPSHOT_LIMIT = 48;

    /**
     * Drops cached snapshots of the room containing `pos` when the change is visible in a preview.
     * Both states are normalised with `previewState` first, so glass that only toggles `LIT` keeps
     * the cache. A key is removed only if its node is the room centre of `pos` and `pos` lies
     * within the key's width and length of that centre.
     */
    public static void blockChanged(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        var snapshots = SNAPSHOTS.get(level);
        if (snapshots != null && !snapshots.isEmpty() && previewState(before) != previewState(after)) {
            BlockPos node = GridSpace.center(pos);
            snapshots.keySet().removeIf(key -> key.node().equals(node)
                && Math.abs(pos.getX() - node.getX()) <= key.width()
                && Math.abs(pos.getZ() - node.getZ()) <= key.length());
        }
    }

    /**
     * Removes every snapshot whose horizontal footprint, node ± width on X and node ± length on Z,
     * overlaps the unloaded chunk. This forces a rescan once the chunk is loaded again.
     */
    static void chunkUnloaded(ServerLevel level, ChunkPos chunk) {
        var snapshots = SNAPSHOTS.get(level);
        if (snapshots == null) return;
        snapshots.keySet().removeIf(key -> {
            BlockPos node = key.node();
            return node.getX() - key.width() <= chunk.getMaxBlockX()
                && node.getX() + key.width() >= chunk.getMinBlockX()
                && node.getZ() - key.length() <= chunk.getMaxBlockZ()
                && node.getZ() + key.length() >= chunk.getMinBlockZ();
        });
    }

    /**
     * Renders grid glass as unlit so snapshots and change checks ignore its lit state.
     */
    private static BlockState previewState(BlockState state) {
        return state.is(GridBlocks.GLASS.get())
            ? state.setValue(ChronoGlass.LIT, false) : state;
    }

    /**
     * Mutable per-player record. The `next*`, `cooldown` and `retryEntry` fields are game-time
     * thresholds, and the `*View` fields hold the last payload of each kind sent, so unchanged
     * payloads are skipped.
     */
    private static final class Visit {
        Vec3 previous;
        BlockPos sampledRoom;
        long sampledAt;
        long cooldown;
        long retryEntry;
        long nextView;
        long nextActors;
        GridPortalPayload view;
        BlockPos branchView;
        GridOuterLayersPayload outerView;
        GridInnerBridges.Link innerCrossing;
        BlockPos innerStep;
        /**
         * -1 means the player is not currently unsupported on a bridge; otherwise it holds the
         * game time the grace period started.
         */
        long innerUnsupportedSince = -1;
        GridInnerRoutePayload innerView;
        BlockPos siteColumn;
        List<BlockPos> eyeSites = List.of();
        GridCorePayload coreView;
        GridParasitePayload parasiteView;
        GridRoomActorsPayload actors;

        /**
         * Records the room and body position for the given tick. `tick` only reuses `previous`
         * when the next call is in the same room and at most one tick later.
         */
        void sample(BlockPos room, Vec3 body, long time) {
            sampledRoom = room;
            sampledAt = time;
            previous = body;
        }

        /**
         * Clears all bridge-crossing state together, so a later crossing starts with no stale deck
         * step or grace timer.
         */
        void finishBridge() {
            innerCrossing = null;
            innerStep = null;
            innerUnsupportedSince = -1;
        }
    }

    /**
     * Cache key. `origin` is the node for forward views and the entrance for reverse views, so the
     * two are cached separately for the same room.
     */
    private record Snapshot(BlockPos node, BlockPos origin, int width, int length) {}

    private GridPortalTravel() {}

    /**
     * Forgets all travel state for the player, including dedupe history, so the next visit resends
     * every payload.
     */
    static void leave(ServerPlayer player) {
        VISITS.remove(player);
    }

    /**
     * Makes the next tick treat the position as fresh, so no crossing is derived from a jump
     * between the old and new positions.
     */
    static void resetMovementSample(ServerPlayer player) {
        var visit = VISITS.get(player);
        if (visit != null) visit.previous = null;
    }

    /**
     * Returns true when this class took control of the player this tick, and false when the player
     * is outside any grid room or in a depth-0 room with nothing to do. The order matters:
     * eye-room locking and bridge handling run first, then room resolution, then branch, deeper,
     * shallower and out-of-bounds checks.
     */
    static boolean tick(ServerPlayer player, BlockPos center, BlockPos last, Vec3 body) {
        ServerLevel level = player.serverLevel();
        boolean reserved = GridPortalGeometry.reserved(center);
        boolean publicRoom = GridSpace.hasInterior(center);
        // Without an interior here, a reserved room here, or a reserved room last tick, the player
        // has left the grid, so the visit is dropped.
        if (!publicRoom && !reserved && !GridPortalGeometry.reserved(last)) {
            leave(player);
            return false;
        }
        GridDepthRooms rooms = GridDepthRooms.of(level);
        if (GridPortalGeometry.reserved(last)) {
            Visit current = VISITS.computeIfAbsent(player, ignored -> new Visit());
            GridDepthRooms.Room origin = rooms.find(last);
            // While the room the player came from has an active eye encounter, stepping into
            // another centre snaps them back to that room's floor. This returns true even when no
            // landing is found.
            if (GridEyeRooms.active(level, origin)
                    && !center.equals(last)) {
                Vec3 safe = landing(player, origin, Direction.DOWN, Vec3.ZERO);
                if (safe != null) {
                    move(player, origin, safe, Direction.DOWN);
                }
                return true;
            }
            // Bridges are handled only if the player is on reserved space or already mid-crossing,
            // and neither end is an eye arena. A false result from `tickBridge` falls through to
            // normal room handling.
            if ((reserved || current.innerCrossing != null)
                    && !GridEyeRooms.arena(level, rooms.find(center))
                    && !GridEyeRooms.arena(level, origin)
                    && tickBridge(player, rooms, current, center, last, body)) {
                return true;
            }
        }
        GridDepthRooms.Room room = reserved ? rooms.find(center) : null;
        if (publicRoom) {
            Vec3 local = body.subtract(Vec3.atCenterOf(center));
            // 225.0 is 15 squared: an interior room is prepared only when the body is within 15
            // blocks of its centre or standing on one of its bridges.
            if (local.lengthSqr() <= 225.0
                    || GridBridges.walkingOn(center, local, GridSpace.layout(center)) != null) {
                room = rooms.prepare(level, center);
            }
        }
        // No room resolved: a survival player who came from a reserved room is returned to that
        // room's floor if its eye encounter is active, and otherwise rescued to its route root.
        if (room == null) {
            GridDepthRooms.Room origin = GridPortalGeometry.reserved(last)
                    ? rooms.find(last) : null;
            if (origin != null && !player.isCreative()) {
                if (GridEyeRooms.active(level, origin)) {
                    Vec3 safe = landing(player, origin, Direction.DOWN, Vec3.ZERO);
                    if (safe != null) move(player, origin, safe, Direction.DOWN);
                } else {
                    GridTravel.rescue(player, origin.route().root);
                }
                return true;
            }
            leave(player);
            return false;
        }
        Visit visit = VISITS.computeIfAbsent(player, ignored -> new Visit());
        // If the shell is not in place yet, the movement sample is cleared and the player is held,
        // so nothing is derived from a half-built room.
        if (room.route().ready && !rooms.ensureGlassShell(level, room)) {
            visit.previous = null;
            return true;
        }

        long now = level.getGameTime();
        boolean sameRoom = room.node().equals(visit.sampledRoom);
        // The previous sample counts only for the same room and a tick gap of 0 or 1. `now >=
        // sampledAt` rejects a clock that has gone backwards.
        Vec3 previous = sameRoom && now >= visit.sampledAt && now - visit.sampledAt <= 1
            ? visit.previous : null;
        // A retry delay left over from another room must not block entry into this one.
        if (!sameRoom) visit.retryEntry = 0;
        visit.sample(room.node(), body, now);
        // The full view refresh is throttled by `nextView`, which `updateView` sets 12 ticks
        // ahead. Links and the boss entrance are warmed first so their previews are ready.
        if (room.route().ready && now >= visit.nextView) {
            if (room.depth() <= 1) rooms.prepareLinks(level, room);
            if (room.depth() == 1) GridBossArenas.warmEntrance(level, room);
            updateView(player, room, visit);
        }
        // Actors refresh every 4 ticks, and at once on a room change.
        if (room.route().ready && (now >= visit.nextActors || !sameRoom)) {
            updateActors(player, room, visit, now);
        }
        int depth = room.depth();
        boolean eyeLocked = GridEyeRooms.active(level, room);
        if (eyeLocked) GridEyeRooms.prepare(level, room);
        Vec3 node = Vec3.atCenterOf(room.node());
        GridLayout layout = GridSpace.layout(room.node());
        // 64.0 is 8 squared: a move of 8 blocks or more in one tick is treated as a teleport, not
        // a crossing.
        boolean nearbySample = previous != null && previous.distanceToSqr(body) < 64.0;
        if (room.route().ready && room.branchGate() && now >= visit.cooldown
                && GridPortalGeometry.enter(nearbySample ? previous : null, body, node) != null
                && BranchTravel.enter(player, room)) {
            return true;
        }
        // Deeper entry is tried only below the room's portal limit and after any retry delay. The
        // previous sample is used as the approach only if it was close, or if both samples are
        // inside the layout; otherwise `enter` sees no approach.
        if (depth < room.portalLimit(level) && now >= visit.retryEntry) {
            boolean insideSamples = previous != null
                && layout.contains(previous.subtract(node))
                && layout.contains(body.subtract(node));
            Vec3 approach = !nearbySample && !insideSamples ? null : previous;
            if (enter(player, visit, room, approach, body)) return true;
        }
        // Leaving outward is checked against an 8.5-block box around the centre, and only if the
        // wall at the crossing point is open. A failed transfer to depth - 1 sends the player back
        // with `reject`.
        if (!eyeLocked && depth > 0 && nearbySample && now >= visit.cooldown) {
            var leaving = GridPortalGeometry.crosses(previous, body, node, 8.5, 8.5, true);
            if (leaving != null && hasOpening(level, room.node(), leaving)) {
                if (transfer(player, visit, room, room.atDepth(depth - 1), leaving, true)) {
                    return true;
                }
                reject(player, visit, room, previous);
                return true;
            }
        }
        // Depth 0 is the outer room, so bounds enforcement below is skipped there.
        if (depth == 0) return false;
        // Inside the layout, any gravity flip is completed and the centre is remembered. Beyond
        // radius 9.4, the player is put back on the floor or rescued, and the 8-tick cooldown
        // stops this from repeating every tick.
        if (layout.contains(body.subtract(node)) || player.isCreative()) {
            GridGravity.finishFlip(player, center, body.subtract(node), layout);
            GridTravel.remember(player, center);
        } else if (GridSpace.radius(body.subtract(node)) > 9.4 && now >= visit.cooldown) {
            Vec3 safe = landing(player, room, Direction.DOWN, Vec3.ZERO);
            if (safe == null || !move(player, room, safe, Direction.DOWN)) {
                if (!eyeLocked) {
                    GridTravel.rescue(player, room.route().root);
                }
            }
            visit.previous = GridGravity.body(player);
            visit.cooldown = now + 8;
        }
        return true;
    }

    /**
     * Handles a crossing of the entrance portal. It returns false only when no crossing is found;
     * once one is found it always returns true, either after moving the player deeper or after
     * pushing them back. Boss rooms are entered only if `GridEyeRooms.prepare` succeeds. Other
     * rooms first get their aperture spawns prepared, and entry is refused while
     * `GridEncounterSpawns.anchored` reports the room as anchored.
     */
    private static boolean enter(ServerPlayer player, Visit visit,
                                 GridDepthRooms.Room room, Vec3 approach, Vec3 body) {
        Vec3 entrance = Vec3.atCenterOf(room.entrance());
        var entering = GridPortalGeometry.enter(approach, body, entrance);
        if (entering == null) return false;

        GridDepthRooms.Room target = room.atDepth(room.depth() + 1);
        boolean bossRoom = GridEyeRooms.active(player.serverLevel(), target);
        if (bossRoom) {
            if (GridEyeRooms.prepare(player.serverLevel(), target)
                    && transfer(player, visit, room, target, entering, false)) {
                return true;
            }
        } else {
            GridEncounterSpawns.prepareAperture(player, room);
        }
        boolean anchored = !bossRoom
            && GridEncounterSpawns.anchored(player.serverLevel(), room);
        if (!bossRoom && !anchored && room.route().ready
                && transfer(player, visit, room, target, entering, false)) {
            return true;
        }

        // Fallback: a retreat is recomputed if there is no approach sample or if it lies within
        // 2.5 of the entrance, since that point would still be inside the portal.
        Vec3 retreat = approach;
        if (retreat == null
                || GridSpace.radius(retreat.subtract(entrance)) < GridPortalGeometry.SMALL_RADIUS) {
            retreat = returnPoint(player, room, entering.face(),
                entering.point().subtract(entrance));
        }
        // When anchored, the retreat must stand free with a surface below it along the player's
        // current gravity. Otherwise the point outside the crossed face is used and that face
        // becomes "down". With no point at all, the player is only stopped in place.
        if (anchored) {
            var down = GridGravity.down(player);
            if (retreat == null || !canStandDownstream(player, retreat, down)) {
                retreat = returnPoint(player, room, entering.face(),
                    entering.point().subtract(entrance));
                down = entering.face();
            }
            if (retreat != null) {
                move(player, room, retreat, down);
            } else {
                player.setDeltaMovement(Vec3.ZERO);
            }
            visit.previous = GridGravity.body(player);
            visit.cooldown = player.level().getGameTime() + 12;
            player.displayClientMessage(
                Component.translatable("axis.velnelia.portal.anchored"),
                true);
            player.playSound(SoundEvents.BEACON_DEACTIVATE, 0.65F, 0.72F);
        } else {
            reject(player, visit, room, retreat == null ? body : retreat);
        }
        // Deeper entry is blocked until the cooldown set above runs out. A failed boss transfer
        // also ends here, through `reject`.
        visit.retryEntry = visit.cooldown;
        return true;
    }

    /**
     * Handles the inner bridges joining a room to its neighbour. While the body is outside the
     * room layout on a link from the departure room, the crossing is recorded, and the sample
     * stays attached to `last`, so room checks in `tick` never fire mid-bridge. Arrival needs the
     * same link to connect the new centre. After 12 unsupported ticks the player is dropped into
     * the link's lower room, or sent to `fallFromBridge`.
     */
    private static boolean tickBridge(ServerPlayer player, GridDepthRooms rooms,
                                      Visit visit, BlockPos center, BlockPos last,
                                      Vec3 body) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        GridInnerBridges.Link link = rooms.bridgeAt(center, body);
        boolean inside = GridSpace.layout(center).contains(body.subtract(Vec3.atCenterOf(center)));
        if (link != null && link.connects(last)) {
            if (!inside) {
                visit.innerCrossing = link;
                // Deck steps are triggered only when the body is supported by this link's wall,
                // and only once per new deck block for a grounded survival player.
                if (GridInnerBridges.support(level, body, center) == link.wall()) {
                    BlockPos deck = link.deckAt(body);
                    if (!player.isCreative() && player.onGround()
                            && !deck.equals(visit.innerStep)) {
                        visit.innerStep = deck;
                        var origin = rooms.find(last);
                        // The epoch X is the departure room's route root, or the departure centre
                        // if that room cannot be found.
                        int epochX = origin == null
                            ? last.getX() : origin.route().root.getX();
                        GridBridgeBlock.step(level, deck, link.deck(deck.getY(), 0),
                            Direction.UP, link.width(), epochX, false);
                    }
                    visit.innerUnsupportedSince = -1;
                    visit.sample(last, body, now);
                    return true;
                }
            }
            if (inside && !center.equals(last)
                    && link.connects(center) && link.equals(visit.innerCrossing)) {
                GridDepthRooms.Room arrival = rooms.find(center);
                if (arrival != null) {
                    GridTravel.remember(player, center);
                    GridGravity.portalFace(player, center, link.wall());
                    visit.finishBridge();
                    visit.sample(center, body, now);
                    visit.retryEntry = 0;
                    visit.cooldown = now + 8;
                    updateView(player, arrival, visit);
                    updateActors(player, arrival, visit, now);
                    return true;
                }
            }
        }
        if (visit.innerCrossing == null) return false;
        // Precedence is `(inside && same room) || creative`: going back into the departure room,
        // or creative mode, simply ends the crossing.
        if (inside && center.equals(last) || player.isCreative()) {
            visit.finishBridge();
            return false;
        }
        // Starts the grace timer on the first unsupported tick. The player stays in bridge mode
        // for 12 ticks before falling.
        if (visit.innerUnsupportedSince < 0) visit.innerUnsupportedSince = now;
        if (now - visit.innerUnsupportedSince < 12) {
            visit.sample(last, body, now);
            return true;
        }

        // The link is read before `finishBridge` clears it.
        GridDepthRooms.Room lower = rooms.find(visit.innerCrossing.lower());
        visit.finishBridge();
        Vec3 safe = lower == null ? null
            : landing(player, lower, Direction.DOWN, Vec3.ZERO);
        if (safe != null && move(player, lower, safe, Direction.DOWN)) {
            visit.sample(lower.node(), GridGravity.body(player), now);
            visit.cooldown = now + 8;
            updateView(player, lower, visit);
            updateActors(player, lower, visit, now);
            GridTravel.applyBridgeFall(player);
        } else {
            GridDepthRooms.Room origin = rooms.find(last);
            BlockPos root = origin == null ? GridSpace.HOME : origin.route().root;
            GridTravel.fallFromBridge(player, root, root, body);
        }
        return true;
    }

    /**
     * Tests whether the outer wall where the player crossed is passable. The point is stepped half
     * a block against the crossing face and clamped to ±8 on each axis around the node; for
     * example, a local offset (12, 3, -2) becomes (8, 3, -2). The block there must have an empty
     * collision shape.
     */
    private static boolean hasOpening(ServerLevel level, BlockPos node,
                                      GridPortalGeometry.Crossing crossing) {
        int radius = 8;
        BlockPos local = BlockPos.containing(
            crossing.point().relative(crossing.face(), -0.5)).subtract(node);
        BlockPos surface = node.offset(
            Math.clamp(local.getX(), -radius, radius),
            Math.clamp(local.getY(), -radius, radius),
            Math.clamp(local.getZ(), -radius, radius));
        return level.getBlockState(surface).getCollisionShape(level, surface).isEmpty();
    }

    /**
     * Moves the player into `destination`. The result is false, with nothing changed, if the
     * room's corners are outside the world border, it is not loaded, its shell cannot be built, or
     * no standing point exists. The crossing point is measured from the source node when returning
     * and from the source entrance when going deeper, to match `returnPoint` and `landing`.
     */
    private static boolean transfer(ServerPlayer player, Visit visit,
                                    GridDepthRooms.Room from,
                                    GridDepthRooms.Room destination,
                                    GridPortalGeometry.Crossing crossing,
                                    boolean returning) {
        ServerLevel level = player.serverLevel();
        Direction face = crossing.face();
        BlockPos node = destination.node();
        GridLayout layout = GridSpace.layout(node);
        GridDepthRooms.warm(level, node);
        if (!level.getWorldBorder().isWithinBounds(
                node.offset(-layout.xRadius(), 0, -layout.zRadius()))
                || !level.getWorldBorder().isWithinBounds(
                node.offset(layout.xRadius(), 0, layout.zRadius()))
                || !GridDepthRooms.loaded(level, node, layout.xRadius(), layout.zRadius())
                || !GridDepthRooms.of(level).ensureGlassShell(level, destination)) {
            return false;
        }

        Vec3 point = crossing.point().subtract(Vec3.atCenterOf(
            returning ? from.node() : from.entrance()));
        Vec3 body = returning
            ? returnPoint(player, destination, face, point)
            : landing(player, destination, face, point);
        if (body == null || !move(player, destination, body, face)) return false;

        visit.sample(destination.node(), body, level.getGameTime());
        visit.retryEntry = 0;
        // A 10-tick cooldown and a fresh sample in the new room keep the arrival from counting as
        // another crossing on the next tick.
        visit.cooldown = level.getGameTime() + 10;
        updateView(player, destination, visit);
        updateActors(player, destination, visit, player.level().getGameTime());
        // Pitch 0.78 marks a return outward and 1.22 a move deeper.
        level.playSound(null, player.blockPosition(), ChronoSounds.TEMPORAL_RELEASE.get(),
            SoundSource.PLAYERS, 0.8F, returning ? 0.78F : 1.22F);
        return true;
    }

    /**
     * Scales an offset across the small entrance up to the room's inner face by a factor of 3.4.
     * The result is clamped so the body stays inside the face: with a 0.6-wide, 1.8-tall player,
     * the width limit is 2.18, the height limit is 4.18, and the plane lies 6.596 from the centre.
     * For example, a width offset of 0.5 maps to 1.7. If the mapped point is not supported, grid
     * offsets up to 2 across and 4 along height are tried in Manhattan order from the centre.
     */
    private static Vec3 landing(ServerPlayer player, GridDepthRooms.Room room,
                                Direction face, Vec3 point) {
        Vec3 center = Vec3.atCenterOf(room.node());
        Direction width = GridPortalGeometry.width(face);
        var height = GridPortalGeometry.height(face);
        double maxWidth = 2.48 - player.getBbWidth() / 2.0;
        double maxHeight = 4.48 - player.getBbWidth() / 2.0;
        double u = Math.clamp(GridPortalGeometry.along(point, width)
            * GridPortalGeometry.SCALE, -maxWidth, maxWidth);
        double v = Math.clamp(GridPortalGeometry.along(point, height)
            * GridPortalGeometry.SCALE, -maxHeight, maxHeight);
        double plane = 7.496 - player.getBbHeight() / 2.0;
        Vec3 floor = center.relative(face, plane);
        Vec3 mapped = floor.relative(width, u).relative(height, v);
        if (supported(player, mapped, face)) return mapped;
        for (BlockPos offset : BlockPos.withinManhattan(
                BlockPos.ZERO, 2, 0, 4)) {
            Vec3 alternative = floor.relative(width, offset.getX())
                .relative(height, offset.getZ());
            if (supported(player, alternative, face)) return alternative;
        }
        return null;
    }

    /**
     * Maps the other way from `landing`: the offset is divided by 3.4, clamped to 1.5 minus half
     * the width minus 0.02 (1.18 for a 0.6-wide player), and placed just past the entrance face at
     * distance 2.525 plus half the height. The fallbacks are the face centre, then the room floor
     * when depth > 0; otherwise it returns null.
     */
    private static Vec3 returnPoint(ServerPlayer player, GridDepthRooms.Room room,
                                    Direction face, Vec3 point) {
        Vec3 center = Vec3.atCenterOf(room.entrance());
        Direction width = GridPortalGeometry.width(face);
        var height = GridPortalGeometry.height(face);
        double limit = GridPortalGeometry.SMALL_OPEN - player.getBbWidth() / 2.0F - 0.02;
        double u = Math.clamp(GridPortalGeometry.along(point, width)
            / GridPortalGeometry.SCALE, -limit, limit);
        double v = Math.clamp(GridPortalGeometry.along(point, height)
            / GridPortalGeometry.SCALE, -limit, limit);
        double plane = GridPortalGeometry.SMALL_RADIUS + player.getBbHeight() / 2.0 + 0.025;
        Vec3 outside = center.relative(face, plane);
        Vec3 mapped = outside.relative(width, u).relative(height, v);
        if (canStandDownstream(player, mapped, face)) return mapped;
        if (canStandDownstream(player, outside, face)) return outside;
        return room.depth() > 0 ? landing(player, room, face, Vec3.ZERO) : null;
    }

    /**
     * True when the body box is free and a collision exists within 13 blocks along `face`, probed
     * in 0.25-block steps. The player then has something to fall onto rather than standing on a
     * surface.
     */
    private static boolean canStandDownstream(ServerPlayer player, Vec3 body,
                                              Direction face) {
        if (!player.level().noCollision(player,
                GridGravity.boundsAt(player, body, face))) return false;
        for (double step = 0.25; step <= 13.0; step += 0.25) {
            if (!player.level().noCollision(player,
                    GridGravity.boundsAt(player, body.relative(face, step), face))) return true;
        }
        return false;
    }

    /**
     * Requires the box to be free here and to collide after a 0.065-block nudge along `face`,
     * meaning the player is resting directly on a surface.
     */
    private static boolean supported(ServerPlayer player, Vec3 body, Direction face) {
        AABB box = GridGravity.boundsAt(player, body, face);
        return player.level().noCollision(player, box)
            && !player.level().noCollision(player,
                box.move(Vec3.atLowerCornerOf(face.getNormal()).scale(0.065)));
    }

    /**
     * Teleports the player so their body centre is at `body`, with `face` as the new down
     * direction. When custom gravity is active, the look vector is converted from the current
     * gravity frame to world space and then into the frame of `face`. This keeps the view
     * direction the same in the world. Returns false without side effects if `GridLimits.transfer`
     * refuses.
     */
    private static boolean move(ServerPlayer player, GridDepthRooms.Room room,
                                Vec3 body, Direction face) {
        // Feet are always taken along world Y, half the bounding-box height below the body centre.
        Vec3 feet = body.add(0.0, -player.getBbHeight() / 2.0, 0.0);
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        if (GridGravity.active(player)) {
            Vec3 local = Vec3.directionFromRotation(pitch, yaw);
            Vec3 world = GridGravity.rotate(
                GridGravity.alignment(GridGravity.down(player)), local);
            Vec3 next = GridGravity.rotate(
                new Quaternionf(GridGravity.alignment(face)).conjugate(), world);
            yaw = (float) Math.toDegrees(Math.atan2(-next.x, next.z));
            pitch = (float) -Math.toDegrees(Math.asin(
                Math.clamp(next.y, -1.0, 1.0)));
        }
        if (!GridLimits.transfer(player, player.serverLevel(), feet, yaw, pitch)) {
            return false;
        }
        // After the teleport, the position is resynced, motion and fall distance are cleared, and
        // `remember` and `portalFace` are set for the new room.
        player.connection.resetPosition();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();
        GridTravel.clearTransit(player);
        GridTravel.remember(player, room.node());
        GridGravity.portalFace(player, room.node(), face);
        return true;
    }

    /**
     * Sends a player back from a refused crossing. Rooms deeper than 0 use their floor landing;
     * otherwise the player is moved to `point`. The 6-tick cooldown and the new sample stop the
     * same crossing from firing again at once.
     */
    private static void reject(ServerPlayer player, Visit visit,
                               GridDepthRooms.Room room, Vec3 point) {
        Direction down = GridGravity.down(player);
        if (!GridGravity.active(player)) down = Direction.DOWN;
        Vec3 safe = room.depth() > 0
            ? landing(player, room, Direction.DOWN, Vec3.ZERO) : null;
        if (safe != null) {
            move(player, room, safe, Direction.DOWN);
        } else {
            move(player, room, point, down);
        }
        visit.previous = GridGravity.body(player);
        visit.cooldown = player.level().getGameTime() + 6;
        player.displayClientMessage(
            Component.translatable("axis.velnelia.portal.wait"), true);
    }

    /**
     * Builds the main portal preview from block and player snapshots one level deeper, one level
     * shallower (relative to its entrance) and two levels deeper. Levels beyond the route limits
     * get `EMPTY`. The payload is sent only when it differs from the last one. It also drives the
     * branch, outer-layer, inner-route, horizon, parasite and core payloads, each sent only when
     * its channel exists.
     */
    private static void updateView(ServerPlayer player, GridDepthRooms.Room room,
                                   Visit visit) {
        ServerLevel level = player.serverLevel();
        int depth = room.depth();
        int limit = room.portalLimit(level);
        int[] forward = depth < limit
            ? snapshot(level, room.atDepth(depth + 1), false) : EMPTY;
        int[] reverse = depth > 0
            ? snapshot(level, room.atDepth(depth - 1), true) : EMPTY;
        int[] deeper = depth + 1 < limit
            ? snapshot(level, room.atDepth(depth + 2), false) : EMPTY;
        int[] forwardPlayers = depth < limit
            ? players(player, room.atDepth(depth + 1), false) : EMPTY;
        int[] reversePlayers = depth > 0
            ? players(player, room.atDepth(depth - 1), true) : EMPTY;
        int[] deeperPlayers = depth + 1 < limit
            ? players(player, room.atDepth(depth + 2), false) : EMPTY;
        // The target depths are clamped to [0, limit] so `atDepth` is never asked for a depth
        // outside the route, even when the matching arrays are empty.
        int forwardX = room.atDepth(Math.min(depth + 1, limit)).node().getX();
        int reverseX = room.atDepth(Math.max(depth - 1, 0)).entrance().getX();
        int deeperX = room.atDepth(Math.min(depth + 2, limit)).node().getX();
        var view = new GridPortalPayload(room.node(), room.entrance(), depth, limit,
            forwardX, reverseX, deeperX,
            forward, reverse, deeper,
            forwardPlayers, reversePlayers, deeperPlayers);

        visit.nextView = level.getGameTime() + 12;
        var sent = visit.view;
        // Arrays are compared by content, since `snapshot` and `players` return a new array
        // whenever their data is rebuilt.
        boolean alreadySent = sent != null
            && sent.node().equals(view.node())
            && sent.length() == view.length()
            && sent.forwardX() == forwardX
            && sent.reverseX() == reverseX
            && sent.deeperX() == deeperX
            && Arrays.equals(sent.forward(), view.forward())
            && Arrays.equals(sent.reverse(), view.reverse())
            && Arrays.equals(sent.deeper(), view.deeper())
            && Arrays.equals(sent.forwardPlayers(), view.forwardPlayers())
            && Arrays.equals(sent.reversePlayers(), view.reversePlayers())
            && Arrays.equals(sent.deeperPlayers(), view.deeperPlayers());
        if (!alreadySent) {
            visit.view = view;
            PacketDistributor.sendToPlayer(player, view);
        }
        if (room.branchGate()) {
            // The branch payload is sent once per branch-gate room. Leaving a gate room clears the
            // marker, so coming back sends it again.
            if (!room.node().equals(visit.branchView)
                    && player.connection.hasChannel(BranchPortalPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, new BranchPortalPayload(
                    level.dimension().location(), room.node(), room.route().root.getX() < 0));
                visit.branchView = room.node();
            }
        } else {
            visit.branchView = null;
        }

        if (depth < 2) {
            visit.outerView = null;
        } else if (player.connection.getConnection().isConnected()
                && player.connection.hasChannel(GridOuterLayersPayload.TYPE)) {
            sendOuterLayers(player, room, visit);
        }
        if (player.connection.getConnection().isConnected()
                && player.connection.hasChannel(GridInnerRoutePayload.TYPE)) {
            sendInnerRoute(player, room, visit);
        }
        // `sent` is the view from before this call, so the horizon is sent only when the room
        // changes, and only below depth 0.
        if (depth > 0
                && (sent == null || !sent.node().equals(view.node()))
                && player.connection.getConnection().isConnected()
                && player.connection.hasChannel(GridHorizonPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player,
                new GridHorizonPayload(room.node(), room.atDepth(0).entrance()));
        }
        if (depth < limit
                && player.connection.getConnection().isConnected()
                && player.connection.hasChannel(GridParasitePayload.TYPE)) {
            GridParasitePayload parasite = new GridParasitePayload(room.node(),
                Optional.ofNullable(GridEncounterSpawns.parasitePreview(level, room)));
            if (!parasite.equals(visit.parasiteView)) {
                visit.parasiteView = parasite;
                PacketDistributor.sendToPlayer(player, parasite);
            }
        } else {
            visit.parasiteView = null;
        }
        // Parasite and core previews are cleared when the room is at its portal limit. The next
        // eligible room then always sends fresh ones.
        if (depth < limit
                && player.connection.getConnection().isConnected()
                && player.connection.hasChannel(GridCorePayload.TYPE)) {
            GridCorePayload core = new GridCorePayload(room.node(),
                GridDepthRooms.of(level).visibleCore(level, room));
            if (!core.equals(visit.coreView)) {
                visit.coreView = core;
                PacketDistributor.sendToPlayer(player, core);
            }
        } else {
            visit.coreView = null;
        }
    }

    /**
     * Schedules the next actor refresh 4 ticks ahead even when the client cannot receive actors,
     * so capture is not retried every tick.
     */
    private static void updateActors(ServerPlayer player, GridDepthRooms.Room room,
                                     Visit visit, long now) {
        visit.nextActors = now + 4;
        if (!player.connection.getConnection().isConnected()
                || !player.connection.hasChannel(GridRoomActorsPayload.TYPE)) return;
        // In the outer room of a route with at least one level, the depth-1 eye room is prepared
        // before capture.
        if (room.depth() == 0 && room.route().length >= 1) {
            GridEyeRooms.prepare(player.serverLevel(), room.atDepth(1));
        }
        var actors = GridRoomActors.capture(player.serverLevel(), room);
        if (!actors.equals(visit.actors)) {
            visit.actors = actors;
            PacketDistributor.sendToPlayer(player, actors);
        }
    }

    /**
     * Sends the depth-0 preview of inner bridges: each linked endpoint room, the deck blocks
     * between rooms, and players on the spans. Only rooms at depth 1 or less get links, and eye
     * sites get none. Block data, at most 32 actor entries, and the eye sites near the route root
     * are packed relative to the route's depth-1 node.
     */
    private static void sendInnerRoute(ServerPlayer player, GridDepthRooms.Room room,
                                       Visit visit) {
        ServerLevel level = player.serverLevel();
        GridDepthRooms rooms = GridDepthRooms.of(level);
        BlockPos first = room.route().node(1);
        var links = room.depth() <= 1 && !GridEyeRooms.site(level, room)
                ? rooms.links(first) : List.<GridInnerBridges.Link>of();
        var blocks = IntStream.builder();
        var actors = IntStream.builder();
        if (room.depth() == 0 && !links.isEmpty()) {
            for (var link : links) {
                BlockPos other = link.other(first);
                var endpoint = rooms.find(other);
                if (endpoint != null) {
                    int[] state = snapshot(level, endpoint, false);
                    // Snapshot data is stored as pairs of (packed position, block id). Each
                    // position is re-based from the endpoint node onto `first`, then repacked in
                    // the route payload's format.
                    for (int i = 0; i < state.length; i += 2) {
                        blocks.add(GridInnerRoutePayload.pack(
                            GridPortalGeometry.unpack(state[i]).offset(other.subtract(first))));
                        blocks.add(state[i + 1]);
                    }
                }
                // Deck blocks are scanned on every level strictly more than 8 above the lower node
                // and more than 8 below the upper one, across the three lanes -1, 0 and 1.
                for (int y = link.lower().getY() + 8 + 1;
                        y < link.upper().getY() - 8; y++) {
                    for (int side = -1; side <= 1; side++) {
                        BlockPos deck = link.deck(y, side);
                        var state = level.getBlockState(deck);
                        if (!state.isAir()) {
                            blocks.add(GridInnerRoutePayload.pack(deck.subtract(first)));
                            blocks.add(Block.getId(state));
                        }
                    }
                }
            }
            int count = 0;
            for (var other : level.players()) {
                if (other == player || other.isSpectator() || !other.isAlive()) continue;
                Vec3 body = GridGravity.body(other);
                if (links.stream().noneMatch(link -> onSpan(link, body))) continue;
                actors.add(other.getId());
                addActor(actors, other, body.subtract(Vec3.atCenterOf(first)));
                if (++count == 32) break;
            }
        }
        // Eye sites are looked up again only when the route root's column changes. The list is
        // cached in the visit between calls.
        BlockPos column = room.route().root.atY(0);
        if (!column.equals(visit.siteColumn)) {
            visit.siteColumn = column;
            visit.eyeSites = GridEyeRooms.nearbySites(level, column);
        }
        var preview = new GridInnerRoutePayload(
            room.node(), links, blocks.build().toArray(),
            actors.build().toArray(), visit.eyeSites);
        var previous = visit.innerView;
        if (previous != null
                && previous.node().equals(preview.node())
                && previous.links().equals(preview.links())
                && previous.eyeSites().equals(preview.eyeSites())
                && Arrays.equals(previous.preview(), preview.preview())
                && Arrays.equals(previous.actors(), preview.actors())) return;
        visit.innerView = preview;
        PacketDistributor.sendToPlayer(player, preview);
    }

    /**
     * A body is on a span only strictly between its ends (progress 0 to 1) and within the link's
     * bounds.
     */
    private static boolean onSpan(GridInnerBridges.Link link, Vec3 body) {
        double progress = link.progress(body);
        return progress > 0.0
            && progress < 1.0 && link.contains(body);
    }

    /**
     * Sends reverse snapshots for every level from depth - 2 down to 0. For example, at depth 4
     * the layers hold depths 2, 1 and 0, in that order. It is called only at depth 2 or more, so
     * the array is never negative-sized.
     */
    private static void sendOuterLayers(ServerPlayer player, GridDepthRooms.Room room,
                                        Visit visit) {
        int[][] layers = new int[room.depth() - 1][];
        for (int index = 0; index < layers.length; index++) {
            layers[index] = snapshot(player.serverLevel(),
                room.atDepth(room.depth() - 2 - index), true);
        }
        var previous = visit.outerView;
        if (previous != null
                && previous.node().equals(room.node())
                && Arrays.deepEquals(previous.layers(), layers)) return;
        visit.outerView = new GridOuterLayersPayload(room.node(), layers);
        PacketDistributor.sendToPlayer(player, visit.outerView);
    }

    /**
     * Lists up to 32 other living, non-spectating players whose grid centre is this room.
     * Positions are relative to the entrance in reverse views and to the node otherwise. At depth
     * 1, forward views skip players on a bridge span, which `sendInnerRoute` reports instead.
     */
    private static int[] players(ServerPlayer viewer, GridDepthRooms.Room room,
                                 boolean reverse) {
        var data = IntStream.builder();
        BlockPos target = room.node();
        Vec3 origin = Vec3.atCenterOf(reverse ? room.entrance() : target);
        int count = 0;
        for (ServerPlayer other : viewer.serverLevel().players()) {
            if (other == viewer || other.isSpectator() || !other.isAlive()
                    || !GridSpace.center(other.blockPosition()).equals(target)) continue;
            Vec3 body = GridGravity.body(other);
            if (!reverse && room.depth() == 1) {
                var lane = GridDepthRooms.of(viewer.serverLevel()).bridgeAt(target, body);
                if (lane != null && onSpan(lane, body)) continue;
            }
            addActor(data, other, body.subtract(origin));
            if (++count == 32) break;
        }
        return data.build().toArray();
    }

    /**
     * Appends five ints per actor: position in 1/256-block fixed point, yaw times 16, and the down
     * direction's 3D index (plain down when custom gravity is off). For example, x = 1.5 becomes
     * 384.
     */
    private static void addActor(IntStream.Builder data, ServerPlayer player,
                                 Vec3 position) {
        data.add((int) Math.round(position.x * 256.0));
        data.add((int) Math.round(position.y * 256.0));
        data.add((int) Math.round(position.z * 256.0));
        data.add(Math.round(player.getYRot() * 16.0F));
        Direction down = GridGravity.active(player)
            ? GridGravity.down(player) : Direction.DOWN;
        data.add(down.get3DDataValue());
    }

    /**
     * Returns pairs of (packed position relative to `origin`, block id) for every visible block in
     * the room. Air, window, field and portal-ledge blocks are skipped, and glass is stored unlit.
     * Unloaded rooms or rooms without a shell return `EMPTY` without caching, so they are scanned
     * again later. Cached arrays are returned as they are.
     */
    private static int[] snapshot(ServerLevel level, GridDepthRooms.Room room,
                                  boolean reverse) {
        BlockPos node = room.node();
        GridLayout layout = GridSpace.layout(node);
        GridDepthRooms.warm(level, node);
        if (!GridDepthRooms.loaded(level, node, layout.xRadius(), layout.zRadius())
                || !GridDepthRooms.of(level).ensureGlassShell(level, room)) return EMPTY;
        BlockPos origin = reverse ? room.entrance() : node;

        // `true` selects access order, so `get` hits move a key to the end and `pollFirstEntry`
        // evicts the least recently used.
        var cache = SNAPSHOTS.computeIfAbsent(level,
            ignored -> new LinkedHashMap<>(16, 0.75F, true));
        var key = new Snapshot(node, origin, layout.xRadius(), layout.zRadius());
        int[] cached = cache.get(key);
        if (cached != null) return cached;

        var data = IntStream.builder();
        // The scan covers the full layout width and length, from 8 below the node up to the layout
        // ceiling.
        for (BlockPos pos : BlockPos.betweenClosed(
                node.offset(-layout.xRadius(), -8, -layout.zRadius()),
                node.offset(layout.xRadius(), layout.ceiling(), layout.zRadius()))) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.is(GridBlocks.WINDOW.get())
                    && !state.is(GridBlocks.FIELD.get())
                    && !state.is(GridBlocks.PORTAL_LEDGE.get())) {
                data.add(GridPortalGeometry.pack(pos.subtract(origin)));
                data.add(Block.getId(previewState(state)));
            }
        }
        int[] result = data.build().toArray();
        cache.put(key, result);
        if (cache.size() > SNAPSHOT_LIMIT) {
            cache.pollFirstEntry();
        }
        return result;
    }
}
