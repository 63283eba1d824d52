/*
 * Keeps a saved, per-level registry of nested-room routes: each grid root owns a Route whose
 * deeper rooms are 17-block cubes set in a row 64 blocks apart, indexed by root in roots and by
 * room centre in rooms. prepare allocates a route, then over many ticks checks that every voxel is
 * free and builds it from template within a shared per-tick voxel budget, and finally places
 * central features and marks it ready. Later calls such as ensureGlassShell, prepareLinks and
 * prepareExterior bring built rooms up to the current design and add vertical bridges between
 * stacked routes and horizontal bridges between exterior nodes, recording finished work in bit
 * masks or sets so each step runs once. All state round-trips through load and save, and every
 * world edit first warms chunks with a short-lived ticket and returns early until they are loaded.
 */
package com.velnelia.tesseract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Every mutation of the maps or of a Route's saved fields is followed by setDirty, so the level's
 * data storage writes the registry back through save.
 */
final class GridDepthRooms extends SavedData {
    /**
     * Registered under ID with the level's data storage; the no-arg constructor gives an empty
     * registry and load rebuilds one from a saved tag.
     */
    private static final Factory<GridDepthRooms> FACTORY = new Factory<>(
        GridDepthRooms::new,
        GridDepthRooms::load
    );
    private static final String ID = "velnelia_grid_depths";
    /**
     * Region tickets of this type lapse after 100 ticks, so warm has to be repeated on later polls
     * while work is pending; the comparator orders tickets by packed position so tickets for
     * different nodes stay distinct.
     */
    private static final TicketType<BlockPos> PORTAL_TICKET = TicketType.create(
        "velnelia_portal",
        Comparator.comparingLong(BlockPos::asLong),
        100
    );
    /**
     * Bound to the cache shulker box in initializeFeature, with a loot seed derived from the world
     * seed and the route root.
     */
    private static final ResourceKey<LootTable> CACHE_LOOT = ResourceKey.create(
        Registries.LOOT_TABLE,
        ResourceLocation.fromNamespaceAndPath("velnelia", "chests/tesseract_cache")
    );
    /**
     * Central-feature codes stored in Route.interiorFeature and returned by featureAt and
     * Room.centralFeature; they are saved as plain ints, so renumbering them changes the meaning
     * of existing saves.
     */
    private static final int PLAIN = 0;
    private static final int PAST_GATE = 1;
    private static final int FUTURE_GATE = 2;
    private static final int CACHE = 3;
    private static final int TIME_BRANCH = 4;
    /**
     * Half-width, in 64-block columns, of the square nearestBranch scans: 129 by 129 columns.
     */
    private static final int BRANCH_SEARCH_RADIUS = 64;
    /**
     * Added to a root's X before allocate derives its first candidate group, pushing new route
     * rows well east of the root.
     */
    private static final int FUTURE_DISTANCE = 4096;
    /**
     * A room spans -8..8 on each axis around its node, so SIDE is 17 and ROOM_VOLUME 4913; RADIUS
     * * 8 is also the 64-block spacing between depths.
     */
    private static final int RADIUS = 8;
    /**
     * Half-size of the square window on each outer face tested by formerOpening, giving 11 by 11
     * tiles per face.
     */
    private static final int OPENING = 5;
    private static final int SIDE = 17;
    private static final int ROOM_VOLUME = SIDE * SIDE * SIDE;
    // Voxels checked or built per tick, shared by all routes.
    private static final int ROUTE_WORK_PER_TICK = 3072;
    /**
     * Route per root position; rooms maps each depth 1..length node to its Room, while depth 0 is
     * resolved through roots in find.
     */
    private final Map<BlockPos, Route> roots = new HashMap<>();
    private final Map<BlockPos, Room> rooms = new HashMap<>();
    /**
     * Starts whose voxel check failed for a root, skipped by allocate; the root's entry is cleared
     * once its route becomes ready.
     */
    private final Map<BlockPos, Set<BlockPos>> rejected = new HashMap<>();
    /**
     * Inner bridges keyed by the node of the lower depth-1 room of the pair they join.
     */
    private final Map<BlockPos, GridInnerBridges.Link> bridges = new HashMap<>();
    /**
     * West-end positions of exterior links already bridged; the next set holds exterior nodes
     * already moved to the current layout. Entries are never removed.
     */
    private final Set<BlockPos> preparedExterior = new HashSet<>();
    private final Set<BlockPos> updatedExterior = new HashSet<>();
    /**
     * Game tick that the budget in workLeft belongs to; the first prepare call of a new tick
     * refills the budget.
     */
    private long workTick = Long.MIN_VALUE;
    private int workLeft;

    /**
     * State of one route, mutated in place by the preparation methods. checked and built count
     * voxels across all rooms in depth order; they, polledAt and coreKind are not saved, so after
     * a reload they start again from their initial values.
     */
    static final class Route {
        final BlockPos root;
        final BlockPos start;
        final int length;
        boolean ready;
        boolean eyeDefeated;
        boolean eyeCleared;
        boolean eyeSupportsRemoved;
        UUID eyeId;
        long retryEyeAt;
        boolean building;
        boolean reward;
        /**
         * Terminal core kind cached for visibleCore; -1 until read from a loaded chunk.
         */
        int coreKind = -1;
        /**
         * flatShells, glassShells and interiorPalette use bit depth-1 per room: rooms whose ledges
         * are flat, whose openings are glazed, and whose frames received the solid palette.
         */
        int flatShells;
        boolean terminalCube;
        int glassShells;
        int interiorPalette;
        // -1 means unassigned; assigned lazily from the world seed.
        int interiorFeature = -1;
        boolean branchPortal;
        boolean centerDecorated;
        /**
         * Tick of the last prepare pass, so a route advances at most once per tick however often
         * it is polled.
         */
        long polledAt = Long.MIN_VALUE;
        int checked;
        int built;

        Route(BlockPos root, BlockPos start, int length) {
            this.root = root;
            this.start = start;
            this.length = length;
        }

        /**
         * Depth 0 is the root itself; depth d lies 64*(d-1) blocks east of start, e.g. a start at
         * x 1000 puts depth 3 at x 1128.
         */
        BlockPos node(int depth) {
            return depth == 0 ? root : start.east((depth - 1) * (RADIUS * 8));
        }
    }

    /**
     * A value view of one depth of a route; Rooms for the same route and depth compare equal as
     * records.
     */
    record Room(Route route, int depth) {
        BlockPos node() {
            return route.node(depth);
        }

        /**
         * Depth 0 is entered at the root layout's core block rather than its node; deeper rooms
         * are entered at their centre.
         */
        BlockPos entrance() {
            return depth == 0 ? route.root.offset(GridSpace.layout(route.root).core()) : node();
        }

        Room atDepth(int index) {
            return new Room(route, index);
        }

        /**
         * Depths 0 and 1 of gate routes, or of rooms GridEyeRooms reports as a site, are capped at
         * 1; every other room reports the route length.
         */
        int portalLimit(ServerLevel level) {
            return depth <= 1
                && (
                    route.interiorFeature == PAST_GATE
                    || route.interiorFeature == FUTURE_GATE
                    || GridEyeRooms.site(level, this)
                )
                ? 1 : route.length;
        }

        boolean branchGate() {
            return centralFeature() == TIME_BRANCH;
        }

        /**
         * Gates live only at depth 1, caches and branches only in the terminal room. For example,
         * a length-3 cache route gives PLAIN at depths 1 and 2 and CACHE at 3, and a length-1 gate
         * route takes the gate because that check comes first.
         */
        int centralFeature() {
            if (depth == 1 && (route.interiorFeature == PAST_GATE || route.interiorFeature == FUTURE_GATE)) {
                return route.interiorFeature;
            }
            if (depth != route.length) {
                return PLAIN;
            }
            return (route.interiorFeature == CACHE || route.interiorFeature == TIME_BRANCH)
                ? route.interiorFeature : PLAIN;
        }
    }

    /**
     * Returns the level's instance, creating an empty one on first use.
     */
    static GridDepthRooms of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    /**
     * Deeper rooms are found by node; a root with a route yields a fresh depth-0 Room, and any
     * other position gives null.
     */
    Room find(BlockPos node) {
        Room room = rooms.get(node);
        if (room != null) {
            return room;
        }
        Route route = roots.get(node);
        return route == null ? null : new Room(route, 0);
    }

    /**
     * Scans 129 by 129 columns 64 blocks apart around the origin's grid centre, at 16 heights from
     * -448 to 512, for the closest root whose feature is TIME_BRANCH, and returns null when none
     * qualifies. Roots without a route are probed with allocate only to confirm a route fits and
     * its terminal room lies inside the border; that route is not indexed.
     */
    BlockPos nearestBranch(ServerLevel level, BlockPos origin) {
        BlockPos start = GridSpace.center(origin);
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        WorldBorder border = level.getWorldBorder();
        for (int dx = -BRANCH_SEARCH_RADIUS; dx <= BRANCH_SEARCH_RADIUS; dx++) {
            for (int dz = -BRANCH_SEARCH_RADIUS; dz <= BRANCH_SEARCH_RADIUS; dz++) {
                BlockPos column = start.offset(dx * 64, 0, dz * 64);
                // Columns within 1000 blocks of X=0 are skipped, matching the X bound featureAt
                // puts on branches.
                if (Math.abs(column.getX()) < 1_000L || !border.isWithinBounds(column)) {
                    continue;
                }
                for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
                    BlockPos root = column.atY(y);
                    double distance = root.distSqr(origin);
                    // Written as !(>=) so the first candidate passes against the infinite starting
                    // distance; the cheap distance test runs before the interior and feature
                    // lookups.
                    if (!(distance >= bestDistance) && GridSpace.hasInterior(root)) {
                        Route route = roots.get(root);
                        // A feature already stored on a route is used in preference to a fresh
                        // seed roll.
                        int feature = route != null && route.interiorFeature >= 0
                            ? route.interiorFeature : featureAt(level.getSeed(), root);
                        if (feature == TIME_BRANCH && (route != null || (route = allocate(level, root)) != null)
                            && border.isWithinBounds(route.node(route.length))) {
                            best = root;
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Core kind to show for a room, 0 meaning none. Branch routes and the first two depths of gate
     * or eye-site routes show none; before the route is ready, the depth-0 entrance block decides;
     * once it is ready, only reward routes show the terminal core.
     */
    int visibleCore(ServerLevel level, Room room) {
        Route route = room.route();
        if (route.interiorFeature == TIME_BRANCH) {
            return 0;
        }
        if (room.depth() <= 1
            && (route.interiorFeature == PAST_GATE
            || route.interiorFeature == FUTURE_GATE
            || GridEyeRooms.site(level, room))
        ) {
            return 0;
        }
        if (!route.ready) {
            return GridBlocks.coreKind(level.getBlockState(
                room.atDepth(0).entrance()
            ));
        }
        if (!route.reward) {
            return 0;
        }
        // A decorated cache keeps its reward core one block below the centre, as template places
        // it, so the lookup moves down.
        BlockPos terminal = route.node(route.length);
        if (route.centerDecorated && route.interiorFeature == CACHE) {
            terminal = terminal.below();
        }
        // Only loaded chunks are read, so this never loads terrain; while unloaded, the last
        // cached kind is used and the chunk warmed for a later call.
        if (level.hasChunkAt(terminal)) {
            route.coreKind = GridBlocks.coreKind(level.getBlockState(terminal));
        } else if (route.coreKind < 0) {
            warm(level, terminal);
        }
        return Math.max(0, route.coreKind);
    }

    /**
     * Registers the route under its root and every deeper node; callers mark the data dirty
     * themselves.
     */
    private void index(Route route) {
        roots.put(route.root, route);
        for (int depth = 1; depth <= route.length; depth++) {
            rooms.put(route.node(depth), new Room(route, depth));
        }
    }

    /**
     * Advances one route by a bounded step and returns its depth-0 Room, or null when the root has
     * no interior, no start fits, or a voxel check fails. Stages run in order: check every room's
     * voxels, inspect the entrance core once, build every voxel, set up central features, then
     * finalise flags. Each early return keeps the counters, so the next call resumes where this
     * one stopped.
     */
    Room prepare(ServerLevel level, BlockPos root) {
        Room room = find(root);
        if (room == null) {
            if (!GridSpace.hasInterior(root)) {
                return null;
            }
            Route route = allocate(level, root);
            if (route == null) {
                return null;
            }
            index(route);
            setDirty();
            room = new Room(route, 0);
        }
        Route route = room.route;
        assignFeature(level, route);
        // Ready routes, and routes already polled this tick, return without touching the shared
        // budget.
        if (route.ready || route.polledAt == level.getGameTime()) {
            return room;
        }
        route.polledAt = level.getGameTime();
        if (workTick != level.getGameTime()) {
            workTick = level.getGameTime();
            workLeft = ROUTE_WORK_PER_TICK;
        }
        // For example length 3 gives 14739 voxels; with the whole 3072 budget that takes five
        // ticks to check and five more to build.
        int total = route.length * ROOM_VOLUME;
        while (route.checked < total && workLeft > 0) {
            // checked runs across rooms, so checked / 4913 selects the room: 5000 gives depth 2.
            Room next = room.atDepth(1 + route.checked / ROOM_VOLUME);
            if (!warmRoom(level, next)) {
                return room;
            }
            // Stops at the room boundary so the next room is warmed and loaded before its first
            // voxel is read.
            int end = Math.min(next.depth * ROOM_VOLUME, route.checked + workLeft);
            while (route.checked < end) {
                if (!validCell(level, next, route.checked % ROOM_VOLUME)) {
                    // One blocked voxel discards the whole route and records its start as
                    // rejected, so the next allocate picks another start.
                    rejected.computeIfAbsent(route.root, ignored -> new HashSet<>()).add(route.start);
                    roots.remove(route.root);
                    for (int depth = 1; depth <= route.length; depth++) {
                        rooms.remove(route.node(depth));
                    }
                    setDirty();
                    return null;
                }
                route.checked++;
                workLeft--;
            }
        }
        if (route.checked < total) {
            return room;
        }
        BlockPos oldCore = room.entrance();
        // Runs once per route because building is saved: a core at the depth-0 entrance becomes
        // the reward, except on branch routes where it is stripped. building also lets validCell
        // accept this route's own blocks when checking restarts after a reload.
        if (!route.building) {
            GridLayout layout = GridSpace.layout(route.root);
            warm(level, route.root);
            if (!loaded(level, route.root, layout.xRadius(), layout.zRadius())) {
                return room;
            }
            BlockState core = level.getBlockState(oldCore);
            boolean corePresent = GridBlocks.coreKind(core) != 0;
            route.reward = corePresent && route.interiorFeature != TIME_BRANCH;
            if (corePresent && route.interiorFeature == TIME_BRANCH) {
                level.removeBlock(oldCore, false);
            }
            route.building = true;
            setDirty();
        }
        while (route.built < total && workLeft > 0) {
            Room inner = room.atDepth(1 + route.built / ROOM_VOLUME);
            if (!warmRoom(level, inner)) {
                return room;
            }
            int end = Math.min(inner.depth * ROOM_VOLUME, route.built + workLeft);
            while (route.built < end) {
                buildCell(level, inner, route.built % ROOM_VOLUME);
                route.built++;
                workLeft--;
            }
        }
        if (route.built < total) {
            return room;
        }
        // Central features need their room loaded; an unloaded room ends this pass and the loop
        // reruns from depth 1 next time, which is harmless because initializeFeature returns early
        // for decorated routes.
        for (int depth = 1; depth <= route.length; depth++) {
            Room inner = room.atDepth(depth);
            if (inner.centralFeature() != PLAIN) {
                if (!warmRoom(level, inner)) {
                    return room;
                }
                initializeFeature(level, inner);
            }
        }
        // New routes get every per-depth bit set, e.g. length 3 gives 0b111, so ensureGlassShell
        // treats their shell and palette steps as already done.
        route.flatShells = (1 << route.length) - 1;
        route.glassShells = route.flatShells;
        route.interiorPalette = route.flatShells;
        route.terminalCube = true;
        // The entrance core is removed only now, after the terminal room holding the reward core
        // has been built.
        if (route.reward) {
            level.removeBlock(oldCore, false);
        }
        route.ready = true;
        rejected.remove(route.root);
        setDirty();
        return room;
    }

    /**
     * Picks a start for a new route without indexing it; boss arena sites get a single room. A
     * start already used by a route at another height in this column is tried first, keeping
     * stacked routes aligned so prepareLinks can bridge them; otherwise up to 128 groups by 5
     * lanes are tried, and null is returned if none fits.
     */
    private Route allocate(ServerLevel level, BlockPos root) {
        int length = GridBossArenas.site(level, root) == null
            ? GridSpace.nestedLayers(root) : 1;
        Set<BlockPos> blocked = rejected.getOrDefault(root, Set.of());
        for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
            Route existing = roots.get(root.atY(y));
            if (existing != null) {
                BlockPos preferred = existing.start.atY(root.getY());
                if (available(level, root, preferred, length, blocked)) {
                    return new Route(root, preferred, length);
                }
            }
        }
        int minX = GridSpace.epoch(root.getX() + FUTURE_DISTANCE);
        // Rounds up to the next value that is 8 mod 16: minX 100 gives floorDiv(107, 16) = 6, so
        // 96 + 8 = 104.
        int groupX = (Math.floorDiv(minX - RADIUS + 15, 16) * 16) + RADIUS;
        int rootZ = GridSpace.epoch(root.getZ());
        // Lanes sit in the middle of 32-unit bands and are tried from two bands below the root's
        // band to two above.
        int laneZ = (Math.floorDiv(rootZ, 32) * 32) + 16;
        for (int group = 0; group < 128; group++) {
            // Group and lane values are in 64-block units; multiplying by 64 and adding RADIUS
            // turns them into block coordinates.
            int x = ((groupX + group * 16) * 64) + RADIUS;
            for (int lane = -2; lane <= 2; lane++) {
                int z = ((laneZ + lane * 32) * 64) + RADIUS;
                BlockPos start = new BlockPos(x, root.getY(), z);
                if (available(level, root, start, length, blocked)) {
                    return new Route(root, start, length);
                }
            }
        }
        return null;
    }

    /**
     * A start is usable if it is not rejected for this root, the strip from start to the last room
     * plus a 10-block margin lies inside the border, and no indexed room occupies one of the five
     * 64-block slots from start at any height, except rooms at other heights whose roots share
     * this root's column.
     */
    private boolean available(
        ServerLevel level,
        BlockPos root,
        BlockPos start,
        int length,
        Set<BlockPos> blocked
    ) {
        BlockPos end = start.east((length - 1) * 64);
        if (blocked.contains(start)
            || !level.getWorldBorder().isWithinBounds(start.offset(-10, 0, -10))
            || !level.getWorldBorder().isWithinBounds(end.offset(10, 0, 10))) {
            return false;
        }
        for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
            // Five slots are tested whatever the length, the most load accepts.
            for (int depth = 0; depth < 5; depth++) {
                Room owner = rooms.get(start.east(depth * 64).atY(y));
                if (owner != null && (y == root.getY()
                    || !owner.route.root.atY(0).equals(root.atY(0)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds inner bridges from this route's depth-1 room to stacked routes 64 blocks above and
     * below where GridInnerBridges plans one. Eye sites instead lose their bridges, and gate
     * routes get none. Preparing the neighbour can take many calls; each unmet condition only
     * skips that direction until the next call.
     */
    void prepareLinks(ServerLevel level, Room room) {
        if (GridEyeRooms.site(level, room)) {
            removeEyeBridges(level, room.atDepth(1));
            return;
        }
        if (room.route.interiorFeature == PAST_GATE
            || room.route.interiorFeature == FUTURE_GATE) {
            return;
        }
        BlockPos root = room.route.root;
        for (int step : new int[]{-1, 1}) {
            BlockPos target = root.above(step * 64);
            // Plans are looked up by the lower root of the pair.
            GridInnerBridges.Link planned = GridInnerBridges.planned(step > 0 ? root : target);
            if (planned == null) {
                continue;
            }
            BlockPos first = room.route.node(1);
            // The bridges map is keyed by the lower depth-1 node of the pair.
            BlockPos low = step > 0 ? first : first.below(64);
            GridInnerBridges.Link existing = bridges.get(low);
            // An existing bridge is kept unless its far room has since become an eye arena.
            if (existing != null) {
                Room other = find(existing.other(first));
                if (GridEyeRooms.arena(level, other)) {
                    removeEyeBridges(level, other);
                }
                continue;
            }
            // Never anchor a bridge into an eye or boss arena.
            if (GridEyeRooms.candidate(level, target)
                || GridBossArenas.site(level, target) != null) {
                continue;
            }
            Room adjacent = prepare(level, target);
            // The two depth-1 rooms must be exactly 64 blocks apart vertically, which holds only
            // when both starts share X and Z, and both shells must have glazed openings before
            // door tiles are cut.
            if (adjacent == null || !adjacent.route.ready
                || !adjacent.route.node(1).equals(first.above(step * 64))
                || !ensureGlassShell(level, room.atDepth(1))
                || !ensureGlassShell(level, adjacent.atDepth(1))) {
                continue;
            }
            GridInnerBridges.Link link = new GridInnerBridges.Link(low, planned.wall());
            if (buildBridge(level, link)) {
                bridges.put(low, link);
                setDirty();
            }
        }
    }

    /**
     * Returns true when nothing is left to remove and false while the room's chunks load. For
     * every link touching the node it removes bridge deck tiles, reglazes emptied door tiles, then
     * forgets the link.
     */
    private boolean removeEyeBridges(ServerLevel level, Room room) {
        BlockPos node = room.node();
        List<GridInnerBridges.Link> links = links(node);
        if (links.isEmpty()) {
            return true;
        }
        warm(level, node);
        if (!loaded(level, node, RADIUS, RADIUS)) {
            return false;
        }
        for (var link : links) {
            for (int side = -1; side <= 1; side++) {
                // The deck spans the gap between the two shells: from lower y + 9 up to, but not
                // including, upper y - 8.
                for (int y = link.lower().getY() + RADIUS + 1; y < link.upper().getY() - RADIUS; y++) {
                    BlockPos tile = link.deck(y, side);
                    if (level.getBlockState(tile).is(GridBlocks.PRESENT_BRIDGE.get())) {
                        level.removeBlock(tile, false);
                    }
                }
                for (boolean top : new boolean[]{false, true}) {
                    for (int inward = 1; inward <= 2; inward++) {
                        BlockPos tile = link.opening(top, inward, side);
                        if (level.isEmptyBlock(tile)) {
                            level.setBlockAndUpdate(tile, GridBlocks.GLASS.get().defaultBlockState());
                        }
                    }
                }
            }
            bridges.remove(link.lower());
        }
        setDirty();
        return true;
    }

    /**
     * The link below is keyed 64 blocks lower and the link above by this node; the lower one is
     * listed first.
     */
    List<GridInnerBridges.Link> links(BlockPos room) {
        List<GridInnerBridges.Link> result = new ArrayList<>(2);
        GridInnerBridges.Link lower = bridges.get(room.below(64));
        GridInnerBridges.Link upper = bridges.get(room);
        if (lower != null) {
            result.add(lower);
        }
        if (upper != null) {
            result.add(upper);
        }
        return result;
    }

    /**
     * Checks the upward link first, then the downward one; null if the body lies in neither.
     */
    GridInnerBridges.Link bridgeAt(BlockPos center, Vec3 body) {
        GridInnerBridges.Link first = bridges.get(center);
        if (first != null && first.contains(body)) {
            return first;
        }
        GridInnerBridges.Link second = bridges.get(center.below(64));
        return second != null && second.contains(body) ? second : null;
    }

    /**
     * Expected state for a position in a linked span: bridge block on deck tiles strictly between
     * the two shell levels, air on door tiles at either shell level, and null everywhere else.
     */
    BlockState bridgeTemplate(BlockPos pos, BlockPos center) {
        for (var link : links(center)) {
            int start = link.lower().getY() + RADIUS;
            int end = link.upper().getY() - RADIUS;
            if (pos.getY() < start || pos.getY() > end) {
                continue;
            }
            for (int lateral = -1; lateral <= 1; lateral++) {
                if (pos.getY() > start && pos.getY() < end && link.deck(pos.getY(), lateral).equals(pos)) {
                    return GridBlocks.PRESENT_BRIDGE.get().defaultBlockState();
                }
                if (pos.getY() == start || pos.getY() == end) {
                    for (int inward = 1; inward <= 2; inward++) {
                        if (link.opening(pos.getY() == end, inward, lateral).equals(pos)) {
                            return Blocks.AIR.defaultBlockState();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * All-or-nothing: every door tile must be empty or glass and every deck tile empty or bridge
     * before anything changes, so a blocked span leaves the world untouched. For lower y 0 and
     * upper y 64 the deck is 3 wide from y 9 to 55, 141 tiles, plus 12 door tiles.
     */
    private static boolean buildBridge(ServerLevel level, GridInnerBridges.Link link) {
        List<BlockPos> doors = new ArrayList<>(12);
        List<BlockPos> deck = new ArrayList<>();
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int inward = 1; inward <= 2; inward++) {
                doors.add(link.opening(false, inward, lateral));
                doors.add(link.opening(true, inward, lateral));
            }
            for (int y = link.lower().getY() + RADIUS + 1; y < link.upper().getY() - RADIUS; y++) {
                deck.add(link.deck(y, lateral));
            }
        }
        for (BlockPos tile : doors) {
            if (!level.isEmptyBlock(tile)
                && !level.getBlockState(tile).is(GridBlocks.GLASS.get())) {
                return false;
            }
        }
        for (BlockPos tile : deck) {
            if (!level.isEmptyBlock(tile)
                && !level.getBlockState(tile).is(GridBlocks.PRESENT_BRIDGE.get())) {
                return false;
            }
        }
        for (BlockPos tile : deck) {
            level.setBlockAndUpdate(tile, GridBlocks.PRESENT_BRIDGE.get().defaultBlockState());
        }
        for (BlockPos tile : doors) {
            level.removeBlock(tile, false);
        }
        return true;
    }

    /**
     * Moves this node's exterior to the current layout, then for the west and east GridBridges
     * links not yet done moves the far node too and lays the bridge once both layouts are loaded.
     * Any unmet step leaves that link for a later call.
     */
    void prepareExterior(ServerLevel level, BlockPos node) {
        if (!updateExterior(level, node)) {
            return;
        }
        for (Direction direction : new Direction[]{Direction.WEST, Direction.EAST}) {
            GridBridges.Link link = GridBridges.link(node, direction);
            if (link == null || preparedExterior.contains(link.start())) {
                continue;
            }
            BlockPos west = link.start();
            BlockPos east = link.end();
            GridLayout westLayout = GridSpace.layout(west);
            GridLayout eastLayout = GridSpace.layout(east);
            warm(level, link.otherEnd(node));
            if (updateExterior(level, link.otherEnd(node))
                && loaded(level, west, westLayout.xRadius(), westLayout.zRadius())
                && loaded(level, east, eastLayout.xRadius(), eastLayout.zRadius())
                && buildExterior(level, link, westLayout, eastLayout)) {
                preparedExterior.add(west);
                setDirty();
            }
        }
    }

    private record ExteriorUpdate(BlockPos pos, BlockState state) {}

    /**
     * Rewrites a node's exterior from the legacy layout to the current one, once per node,
     * skipping nodes within 1000 blocks of X=0. Returns false while chunks load or while a change
     * would place a block inside a living entity.
     */
    private boolean updateExterior(ServerLevel level, BlockPos node) {
        if (Math.abs(node.getX()) < 1_000 || updatedExterior.contains(node)) {
            return true;
        }
        GridLayout legacy = GridLayout.legacyAt(node);
        GridLayout actual = GridSpace.layout(node);
        int rx = Math.max(legacy.xRadius(), actual.xRadius());
        int rz = Math.max(legacy.zRadius(), actual.zRadius());
        if (!loaded(level, node, rx, rz)) {
            warm(level, node);
            return false;
        }
        // The box covers the wider of the two layouts, from 8 below the node to the higher of the
        // two ceilings.
        BlockPos low = node.offset(-rx, -8, -rz);
        BlockPos high = node.offset(rx, Math.max(legacy.ceiling(), actual.ceiling()), rz);
        List<ExteriorUpdate> updates = new ArrayList<>();
        BlockPos oldCore = node.offset(legacy.core());
        BlockState existingCore = level.getBlockState(oldCore);
        boolean movedCore = !legacy.core().equals(actual.core());
        for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
            BlockPos offset = pos.subtract(node);
            BlockState before = GridSpace.stateAt(node, offset, legacy);
            BlockState after = GridSpace.stateAt(node, offset, actual);
            BlockState state = level.getBlockState(pos);
            // When the core moved and the old core spot is already air, the new spot is left as
            // air too, so a removed core is not put back.
            if (movedCore && offset.equals(actual.core()) && existingCore.isAir()) {
                after = existingCore;
            }
            if (before.equals(after) || state.equals(after)) {
                continue;
            }
            // Only replace blocks that still match the legacy layout.
            if (state.equals(before) || (state.is(GridBlocks.GLASS.get()) && before.is(GridBlocks.GLASS.get()))) {
                updates.add(new ExteriorUpdate(pos.immutable(), after));
            }
        }
        // Changes are collected first and applied only if none puts a non-air block in a living
        // entity's box, so a node moves fully or not at all in one call.
        if (!updates.isEmpty()) {
            List<LivingEntity> occupants = level.getEntitiesOfClass(
                LivingEntity.class,
                AABB.encapsulatingFullBlocks(low, high)
            );
            if (updates.stream().anyMatch(change -> !change.state().isAir()
                && occupants.stream().anyMatch(mob -> mob.getBoundingBox().intersects(
                    new AABB(change.pos())
                )))) {
                return false;
            }
            for (ExteriorUpdate update : updates) {
                // Client and known-shape flags only, so neighbours get no shape updates from the
                // swap.
                level.setBlock(update.pos(), update.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        updatedExterior.add(node.immutable());
        setDirty();
        return true;
    }

    /**
     * Lays a 3-wide phased time bridge between two nodes' exterior walls and opens glass door
     * tiles at each end; the span runs strictly between the west layout's x radius and 64 minus
     * the east one's. Every tile is checked first, and an unloaded chunk or a foreign block
     * returns false with nothing changed.
     */
    private static boolean buildExterior(
        ServerLevel level,
        GridBridges.Link link,
        GridLayout westLayout,
        GridLayout eastLayout
    ) {
        int first = westLayout.xRadius();
        int last = 64 - eastLayout.xRadius();
        Direction width = Direction.fromAxisAndDirection(link.widthAxis(), Direction.AxisDirection.POSITIVE);
        BlockPos plane = link.start().relative(link.support(), Math.abs(link.plane()));
        List<BlockPos> deck = new ArrayList<>();
        List<BlockPos> doors = new ArrayList<>(12);
        for (int offset = -1; offset <= 1; offset++) {
            BlockPos line = plane.relative(width, offset);
            for (int x = first + 1; x < last; x++) {
                BlockPos pos = line.east(x);
                if (!level.hasChunkAt(pos)) {
                    return false;
                }
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    deck.add(pos);
                } else if (!state.is(GridBlocks.TIME_BRIDGE.get())) {
                    return false;
                }
            }
            for (int end : new int[]{first, last}) {
                for (int inward = 1; inward <= 2; inward++) {
                    BlockPos pos = line.east(end).relative(link.support().getOpposite(), inward);
                    if (level.getBlockState(pos).is(GridBlocks.GLASS.get())) {
                        doors.add(pos);
                    } else if (!level.isEmptyBlock(pos)) {
                        return false;
                    }
                }
            }
        }
        BlockState state = GridBlocks.TIME_BRIDGE.get().defaultBlockState()
            .setValue(GridBridgeBlock.PHASED, true);
        for (BlockPos tile : deck) {
            level.setBlockAndUpdate(tile, state);
        }
        for (BlockPos tile : doors) {
            level.removeBlock(tile, false);
        }
        return true;
    }

    /**
     * Warms this room and the next deeper one so the following room is usually loaded when work
     * reaches it; only this room's chunks decide the result.
     */
    private static boolean warmRoom(ServerLevel level, Room room) {
        BlockPos node = room.node();
        warm(level, node);
        if (room.depth < room.route.length) {
            warm(level, room.atDepth(room.depth + 1).node());
        }
        return loaded(level, node, RADIUS, RADIUS);
    }

    /**
     * Decodes a voxel index x-fastest: 0 is (-8,-8,-8), 17 is (-8,-7,-8), 289 is (-8,-8,-7) and
     * 4912 is (8,8,8).
     */
    private static BlockPos cell(int index) {
        return new BlockPos(
            (index % SIDE) - RADIUS,
            ((index / SIDE) % SIDE) - RADIUS,
            (index / (SIDE * SIDE)) - RADIUS
        );
    }

    /**
     * Air always passes. Other blocks pass only while building is set, which during checking means
     * the check restarted after a reload over this route's own output: the template block, a
     * former branch centre, or a portal ledge on a former ledge or opening tile.
     */
    private static boolean validCell(ServerLevel level, Room room, int index) {
        BlockPos node = room.node();
        // Check the footprint once per room, not once per cell.
        if (index == 0
            && (!level.getWorldBorder().isWithinBounds(node.offset(-RADIUS - 1, 0, -RADIUS - 1))
            || !level.getWorldBorder().isWithinBounds(node.offset(RADIUS + 1, 0, RADIUS + 1)))) {
            return false;
        }
        BlockPos local = cell(index);
        BlockState current = level.getBlockState(node.offset(local));
        return current.isAir() || room.route.building && (
            current.getBlock() == template(room, local).getBlock()
            || room.branchGate() && oldBranchCenter(room, local, current)
            || current.is(GridBlocks.PORTAL_LEDGE.get())
                && (formerLedge(room, local) || formerOpening(local))
        );
    }

    /**
     * Non-air template cells are written only when different, without neighbour updates. Air cells
     * clear only leftover ledges or former branch centre blocks, so other blocks that passed
     * validCell stay.
     */
    private static void buildCell(ServerLevel level, Room room, int index) {
        BlockPos local = cell(index);
        BlockPos pos = room.node().offset(local);
        BlockState state = template(room, local);
        if (!state.isAir()) {
            if (level.getBlockState(pos) != state) {
                level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            return;
        }
        BlockState current = level.getBlockState(pos);
        if (formerLedge(room, local) && current.is(GridBlocks.PORTAL_LEDGE.get())
            || room.branchGate() && oldBranchCenter(room, local, current)) {
            level.removeBlock(pos, false);
        }
    }

    /**
     * Brings one built room up to the current design, returning false while a step waits for
     * chunks. Eye arenas lose supports and bridges and are cleared; feature rooms are refreshed;
     * plain rooms may gain a terminal cube. The solid palette and glazed openings are then applied
     * once each, tracked by the room's bit in the route masks.
     */
    boolean ensureGlassShell(ServerLevel level, Room room) {
        assignFeature(level, room.route);
        if (room.depth == 0) {
            return true;
        }
        if (GridEyeRooms.arena(level, room)) {
            if (!room.route.eyeSupportsRemoved && !removeEyeSupports(level, room)) {
                return false;
            }
            if (!removeEyeBridges(level, room)) {
                return false;
            }
            if (!room.route.eyeCleared && !prepareEyeRoom(level, room)) {
                return false;
            }
        } else if (room.centralFeature() != PLAIN) {
            prepareFeature(level, room);
        } else {
            addTerminalCube(level, room);
        }
        // Depth 3, for example, uses bit 0b100.
        int bit = 1 << (room.depth - 1);
        if (!GridEyeRooms.arena(level, room)
            && (room.route.interiorPalette & bit) == 0
            && Math.abs(room.route.root.getX()) >= 1_000) {
            if (!updateInteriorPalette(level, room)) {
                return false;
            }
            room.route.interiorPalette |= bit;
            setDirty();
        }
        if ((room.route.glassShells & bit) != 0) {
            return true;
        }
        BlockPos node = room.node();
        warm(level, node);
        if (!loaded(level, node, RADIUS, RADIUS)) {
            return false;
        }
        // Shells built with raised ledges left their openings as air; glaze them.
        boolean hadRaisedLedges = (room.route.flatShells & bit) == 0;
        for (BlockPos pos : BlockPos.betweenClosed(
            node.offset(-RADIUS, -RADIUS, -RADIUS),
            node.offset(RADIUS, RADIUS, RADIUS)
        )) {
            BlockPos local = pos.subtract(node);
            BlockState state = level.getBlockState(pos);
            boolean ledge = state.is(GridBlocks.PORTAL_LEDGE.get());
            if (formerOpening(local)
                && (ledge || hadRaisedLedges && state.isAir())) {
                level.setBlockAndUpdate(pos, GridBlocks.GLASS.get().defaultBlockState());
            } else if (ledge && formerLedge(room, local)) {
                level.removeBlock(pos, false);
            }
        }
        // Both bits are set together, since glazing leaves the room with flat ledges.
        room.route.flatShells |= bit;
        room.route.glassShells |= bit;
        setDirty();
        return true;
    }

    /**
     * Swaps frame blocks to the template's solid stasis or tachyon block where the template calls
     * for one; frames elsewhere and all other blocks stay.
     */
    private static boolean updateInteriorPalette(ServerLevel level, Room room) {
        BlockPos node = room.node();
        if (!loaded(level, node, RADIUS, RADIUS)) {
            warm(level, node);
            return false;
        }
        for (BlockPos pos : BlockPos.betweenClosed(
            node.offset(-RADIUS, -RADIUS, -RADIUS),
            node.offset(RADIUS, RADIUS, RADIUS)
        )) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(GridBlocks.FRAME.get())) {
                continue;
            }
            BlockState expected = template(room, pos.subtract(node));
            if (expected.is(GridBlocks.SOLID_STASIS.get())
                || expected.is(GridBlocks.SOLID_TACHYON.get())) {
                level.setBlock(pos, expected, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return true;
    }

    /**
     * Clears diagonal supports on shells of radius 3 to 7 only where they still hold frame or
     * solid blocks, then flags the route so template yields air there too.
     */
    private boolean removeEyeSupports(ServerLevel level, Room room) {
        BlockPos center = room.node();
        warm(level, center);
        int edge = RADIUS - 1;
        if (!loaded(level, center, edge, edge)) {
            return false;
        }
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-edge, -edge, -edge),
            center.offset(edge, edge, edge)
        )) {
            BlockPos local = pos.subtract(center);
            int r = radius(local);
            if (diagonalSupport(Math.abs(local.getX()), Math.abs(local.getY()), Math.abs(local.getZ()), r)
                && isSupport(level.getBlockState(pos))) {
                level.removeBlock(pos, false);
            }
        }
        room.route.eyeSupportsRemoved = true;
        setDirty();
        return true;
    }

    private static boolean isSupport(BlockState state) {
        return state.is(GridBlocks.FRAME.get())
            || state.is(GridBlocks.SOLID_STASIS.get())
            || state.is(GridBlocks.SOLID_TACHYON.get());
    }

    /**
     * Needs the room and a 5-block cube around the depth-0 entrance loaded. Clears the centre
     * cube's template blocks and rewrites the outer shell's frame edges as fixed, unreversed
     * frames; when GridEyeRooms reports the eye active it also restores the glass faces. Entrance
     * frames and fields are fixed too, and the route flagged so template makes the centre air.
     */
    private boolean prepareEyeRoom(ServerLevel level, Room room) {
        BlockPos center = room.node();
        BlockPos entrance = room.atDepth(0).entrance();
        if (!loaded(level, center, RADIUS, RADIUS) || !loaded(level, entrance, 2, 2)) {
            warm(level, entrance);
            return false;
        }
        boolean seal = GridEyeRooms.active(level, room);
        int low = -RADIUS;
        int high = RADIUS;
        for (BlockPos item : BlockPos.betweenClosed(
            center.offset(low, low, low),
            center.offset(high, high, high)
        )) {
            BlockPos local = item.subtract(center);
            int radius = radius(local);
            BlockState expected = template(room, local);
            // Only blocks matching the template are removed; anything else in the centre is left.
            if (radius <= 2) {
                if (!expected.isAir() && level.getBlockState(item).is(expected.getBlock())) {
                    level.removeBlock(item, false);
                }
                continue;
            }
            if (radius != RADIUS) {
                continue;
            }
            if (!seal && !expected.is(GridBlocks.FRAME.get())) {
                continue;
            }
            if (expected.is(GridBlocks.FRAME.get())) {
                expected = expected
                    .setValue(GridFrameBlock.FIXED, true)
                    .setValue(GridFrameBlock.REVERSED, false);
            }
            if (!level.getBlockState(item).equals(expected)) {
                level.setBlockAndUpdate(item, expected);
            }
        }
        for (BlockPos pos : BlockPos.betweenClosed(
            entrance.offset(-2, -2, -2),
            entrance.offset(2, 2, 2)
        )) {
            BlockState state = level.getBlockState(pos);
            if (state.is(GridBlocks.FRAME.get()) || state.is(GridBlocks.FIELD.get())) {
                level.setBlockAndUpdate(pos, state
                    .setValue(GridFrameBlock.FIXED, true)
                    .setValue(GridFrameBlock.REVERSED, false));
            }
        }
        room.route.eyeCleared = true;
        setDirty();
        return true;
    }

    /**
     * Rolls the feature from the world seed once; after that the stored value is used even if a
     * later roll would differ.
     */
    private void assignFeature(ServerLevel level, Route route) {
        if (route.interiorFeature >= 0) {
            return;
        }
        route.interiorFeature = featureAt(level.getSeed(), route.root);
        setDirty();
    }

    /**
     * True only for roots beyond 1000 blocks of X=0, nested according to GridSpace, whose roll is
     * TIME_BRANCH.
     */
    static boolean branchSite(long seed, BlockPos root) {
        return Math.abs(root.getX()) >= 1_000
            && GridSpace.nested(root)
            && featureAt(seed, root) == TIME_BRANCH;
    }

    /**
     * Boss arena sites map to the two gates and eye candidates to PLAIN before any roll. Otherwise
     * the per-root hash decides CACHE first, and a second hash taken 71 blocks higher decides
     * TIME_BRANCH, so a root that rolls a cache never becomes a branch.
     */
    private static int featureAt(long worldSeed, BlockPos root) {
        GridBossArenas.Arena arena = GridBossArenas.site(worldSeed, root);
        if (arena == GridBossArenas.Arena.STASIS) {
            return PAST_GATE;
        }
        if (arena == GridBossArenas.Arena.TACHYON) {
            return FUTURE_GATE;
        }
        if (GridEyeRooms.candidate(worldSeed, root)) {
            return PLAIN;
        }
        long seed = featureSeed(worldSeed, root);
        if (rollsCache(seed)) {
            return CACHE;
        }
        return Math.abs(root.getX()) >= 1_000
            && GridSpace.nested(root)
            && (seed ^ featureSeed(worldSeed, root.above(71))) % 21L == 0L
            ? TIME_BRANCH : PLAIN;
    }

    /**
     * Low two bits both zero passes one hash in four; otherwise the remaining bits being divisible
     * by 10 pass about one more in ten.
     */
    private static boolean rollsCache(long seed) {
        return (seed & 0b11) == 0 || Long.remainderUnsigned(seed >>> 2, 10) == 0;
    }

    /**
     * Mixes the world seed with the packed root position through xor-shift and multiply steps, so
     * neighbouring roots give unrelated values while the same inputs always give the same result.
     */
    private static long featureSeed(long seed, BlockPos root) {
        long hash = (seed ^ root.asLong()) + 5989245898065185803L;
        hash = (hash ^ (hash >>> 30)) * 0xBF58476D1CE4E5B9L;
        hash = (hash ^ (hash >>> 27)) * 0x94D049BB133111EBL;
        return hash ^ (hash >>> 31);
    }

    /**
     * Marks the route's centre decorated once. Caches first need the shulker box block entity at
     * the node and return unmarked to retry if it is absent; branch gates also set branchPortal.
     */
    private void initializeFeature(ServerLevel level, Room room) {
        if (room.route.centerDecorated) {
            return;
        }
        if (room.centralFeature() == CACHE) {
            if (!(level.getBlockEntity(room.node()) instanceof ShulkerBoxBlockEntity box)) {
                return;
            }
            box.setLootTable(CACHE_LOOT, featureSeed(level.getSeed(), room.route.root));
        }
        room.route.centerDecorated = true;
        if (room.branchGate()) {
            room.route.branchPortal = true;
        }
        setDirty();
    }

    /**
     * Refreshes a feature room. Decorated branch routes lacking branchPortal have their old centre
     * gate and core removed and lose the reward; decorated caches are converted and past gates
     * regain a missing block entity. Undecorated rooms are built only when loaded, free of living
     * entities and holding nothing but grid blocks in the 5-block centre cube.
     */
    private void prepareFeature(ServerLevel level, Room room) {
        BlockPos node = room.node();
        if (room.branchGate() && room.route.centerDecorated && !room.route.branchPortal) {
            if (!loaded(level, node, 2, 2)) {
                return;
            }
            if (oldBranchCenter(room, BlockPos.ZERO, level.getBlockState(node))) {
                level.removeBlock(node, false);
                if (oldBranchCenter(room, BlockPos.ZERO.below(), level.getBlockState(node.below()))) {
                    level.removeBlock(node.below(), false);
                }
            }
            room.route.reward = false;
            room.route.branchPortal = true;
            setDirty();
        }
        if (room.route.centerDecorated) {
            if (room.centralFeature() == CACHE && level.hasChunkAt(node)) {
                migrateCache(level, node);
            }
            if (room.centralFeature() == PAST_GATE && level.hasChunkAt(node)) {
                BlockState state = level.getBlockState(node);
                if (state.is(GridBlocks.PRIMEVAL_GATE.get())
                    && level.getChunkAt(node).getBlockEntity(
                        node,
                        LevelChunk.EntityCreationType.CHECK
                    ) == null) {
                    level.setBlockEntity(new PrimevalGateVisual(node, state));
                    level.sendBlockUpdated(node, state, state, Block.UPDATE_CLIENTS);
                }
            }
            return;
        }
        if (!loaded(level, node, 2, 2)) {
            return;
        }
        BlockPos low = node.offset(-2, -2, -2);
        BlockPos high = node.offset(2, 2, 2);
        if (!level.getEntitiesOfClass(
            LivingEntity.class,
            AABB.encapsulatingFullBlocks(low, high)
        ).isEmpty()) {
            return;
        }
        boolean corePresent = GridBlocks.coreKind(level.getBlockState(node)) != 0;
        for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
            BlockState existing = level.getBlockState(pos);
            BlockState replacement = template(room, pos.subtract(node));
            if (existing.equals(replacement)
                || existing.isAir()
                || existing.is(GridBlocks.FRAME.get())
                || existing.is(GridBlocks.FIELD.get())
                || existing.is(GridBlocks.SOLID_STASIS.get())
                || existing.is(GridBlocks.SOLID_TACHYON.get())
                || GridBlocks.coreKind(existing) != 0) {
                continue;
            }
            // Abort before replacing anything; the next portal poll may retry.
            return;
        }
        for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
            BlockState replacement = template(room, pos.subtract(node));
            // With no core at the centre, any core slot in the template is filled with central
            // material, so this step never creates a core.
            if (!corePresent && GridBlocks.coreKind(replacement) != 0) {
                replacement = centralMaterial(room);
            }
            if (!level.getBlockState(pos).equals(replacement)) {
                level.setBlockAndUpdate(pos, replacement);
            }
        }
        initializeFeature(level, room);
    }

    /**
     * Converts a closed orange or blue shulker box into a chronal cache with the same facing and
     * contents: data is saved before the block entity is removed, then loaded into the new block's
     * entity. Open boxes are left for a later call.
     */
    private static void migrateCache(ServerLevel level, BlockPos node) {
        BlockState state = level.getBlockState(node);
        if (!state.is(Blocks.ORANGE_SHULKER_BOX) && !state.is(Blocks.BLUE_SHULKER_BOX)
            || !(level.getBlockEntity(node) instanceof ShulkerBoxBlockEntity old)
            || old.getAnimationStatus() != ShulkerBoxBlockEntity.AnimationStatus.CLOSED) {
            return;
        }
        CompoundTag data = old.saveWithoutMetadata(level.registryAccess());
        level.removeBlockEntity(node);
        level.setBlockAndUpdate(node, GridBlocks.CHRONAL_CACHE.get().defaultBlockState()
            .setValue(ShulkerBoxBlock.FACING, state.getValue(ShulkerBoxBlock.FACING)));
        if (level.getBlockEntity(node) instanceof ShulkerBoxBlockEntity box) {
            box.loadWithComponents(data, level.registryAccess());
            box.setChanged();
        }
    }

    /**
     * Frame one phase past the room's own, the same frame template uses for the r 2 inner cube of
     * non-terminal rooms.
     */
    private static BlockState centralMaterial(Room room) {
        return GridSpace.layout(room.route.root).innerFrame(room.depth + 2);
    }

    /**
     * Recognises blocks left by the older branch centre: a BranchGateBlock at the centre, or a
     * core or central material just below it.
     */
    private static boolean oldBranchCenter(Room room, BlockPos local, BlockState state) {
        if (local.equals(BlockPos.ZERO)) {
            return state.getBlock() instanceof BranchGateBlock;
        }
        return local.equals(BlockPos.ZERO.below())
            && (GridBlocks.coreKind(state) != 0
            || state.equals(centralMaterial(room)));
    }

    /**
     * Any other feature, CACHE included, gets the chronal cache block.
     */
    private static BlockState centerBlock(Room room) {
        return switch (room.centralFeature()) {
            case PAST_GATE -> GridBlocks.PRIMEVAL_GATE.get().defaultBlockState();
            case FUTURE_GATE -> GridBlocks.FORTHCOMING_GATE.get().defaultBlockState();
            default -> GridBlocks.CHRONAL_CACHE.get().defaultBlockState();
        };
    }

    /**
     * Once per one-room, no-reward route, fills empty blocks of the 5-block centre cube from
     * template, and only when no living entity stands there.
     */
    private void addTerminalCube(ServerLevel level, Room room) {
        Route route = room.route;
        if (room.depth != 1 || route.length != 1 || route.reward || route.terminalCube) {
            return;
        }
        BlockPos node = room.node();
        if (!loaded(level, node, 2, 2)) {
            return;
        }
        BlockPos low = node.offset(-2, -2, -2);
        BlockPos high = node.offset(2, 2, 2);
        if (!level.getEntitiesOfClass(
            LivingEntity.class,
            AABB.encapsulatingFullBlocks(low, high)
        ).isEmpty()) {
            return;
        }
        for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
            if (level.isEmptyBlock(pos)) {
                level.setBlockAndUpdate(pos, template(room, pos.subtract(node)));
            }
        }
        route.terminalCube = true;
        setDirty();
    }

    /**
     * Chebyshev distance from the centre, i.e. the shell a local position lies on.
     */
    private static int radius(BlockPos local) {
        return Math.max(
            Math.abs(local.getX()),
            Math.max(Math.abs(local.getY()), Math.abs(local.getZ()))
        );
    }

    /**
     * Positions near the corners of a shell of radius 3 to 7: no coordinate below radius - 1 and
     * at least two at the radius. For radius 5, (5,5,5) and (5,5,4) qualify but (5,4,4) does not,
     * giving diagonal struts from the inner cube towards the outer corners.
     */
    private static boolean diagonalSupport(int ax, int ay, int az, int radius) {
        return radius > 2
            && radius < RADIUS
            && Math.min(ax, Math.min(ay, az)) >= radius - 1
            && (ax == radius ? 1 : 0) + (ay == radius ? 1 : 0) + (az == radius ? 1 : 0) >= 2;
    }

    /**
     * Takes the face the offset points at most and tests the offset against a window on that face
     * spanned by GridPortalGeometry's width and height directions.
     */
    private static boolean opening(BlockPos local, int halfWidth, int halfHeight) {
        int x = local.getX();
        int y = local.getY();
        int z = local.getZ();
        Direction face = Direction.getNearest(x, y, z);
        return Math.abs(GridPortalGeometry.width(face).getAxis().choose(x, y, z)) <= halfWidth
            && Math.abs(GridPortalGeometry.height(face).getAxis().choose(x, y, z)) <= halfHeight;
    }

    private static boolean formerLedge(Room room, BlockPos local) {
        // Old ledges sat one shell inside the wall, two in the last room.
        int oldRadius = room.depth == room.route.length ? RADIUS - 2 : RADIUS - 1;
        return radius(local) == oldRadius && opening(local, 2, 4);
    }

    private static boolean formerOpening(BlockPos local) {
        return radius(local) == RADIUS && opening(local, OPENING, OPENING);
    }

    /**
     * Block for a local position in a room, chosen by shell radius r. Inside the outer shell,
     * cleared eye rooms, branch gates and feature rooms shape the centre 5-cube; the terminal room
     * may hold the reward core; other rooms get a frame-and-field cube at r 2; the rest is air
     * except diagonal supports. Phase is depth + 1, so colours shift with depth.
     */
    static BlockState template(Room room, BlockPos local) {
        int x = local.getX();
        int y = local.getY();
        int z = local.getZ();
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int az = Math.abs(z);
        int r = Math.max(ax, Math.max(ay, az));
        if (r > RADIUS) {
            return Blocks.AIR.defaultBlockState();
        }
        GridLayout colors = GridSpace.layout(room.route.root);
        int phase = room.depth + 1;
        // Two or three faces at the radius mean an edge or corner: (8,8,0) gets frame, (8,3,0)
        // glass.
        if (r == RADIUS) {
            int faces = (ax == RADIUS ? 1 : 0) + (ay == RADIUS ? 1 : 0) + (az == RADIUS ? 1 : 0);
            return faces >= 2
                ? colors.innerFrame(phase)
                : GridBlocks.GLASS.get().defaultBlockState();
        }
        if (r <= 2 && room.depth == 1 && room.route.eyeCleared) {
            return Blocks.AIR.defaultBlockState();
        }
        if (r <= 2 && room.branchGate()) {
            return r == 2 && GridSpace.isCoreFrame(local)
                ? centralMaterial(room) : Blocks.AIR.defaultBlockState();
        }
        if (r <= 2 && room.centralFeature() != PLAIN) {
            if (r == 0) {
                return centerBlock(room);
            }
            if (local.equals(BlockPos.ZERO.below())) {
                if (room.centralFeature() == CACHE && room.route.reward) {
                    // The core kind follows the side of X=0: negative X gives the stasis core.
                    return (room.route.root.getX() < 0
                        ? GridBlocks.STASIS_CORE : GridBlocks.TACHYON_CORE).get().defaultBlockState();
                }
                return centralMaterial(room);
            }
            return r == 2 && GridSpace.isCoreFrame(local)
                ? centralMaterial(room) : Blocks.AIR.defaultBlockState();
        }
        // The terminal room has no r 2 cube; a one-room route without a reward gets a solid
        // 5-block centre cube of the next frame instead.
        if (room.depth == room.route.length) {
            if (room.route.length == 1 && !room.route.reward && r <= 2) {
                return colors.innerFrame(phase + 1);
            }
            if (r == 0 && room.route.reward) {
                return (room.route.root.getX() < 0 ? GridBlocks.STASIS_CORE : GridBlocks.TACHYON_CORE)
                    .get()
                    .defaultBlockState();
            }
        } else if (r == 2) {
            return GridSpace.isCoreFrame(local)
                ? colors.innerFrame(phase + 1)
                : colors.field(phase + 1);
        }
        // Depth-1 rooms whose eye supports were removed stay hollow; elsewhere only diagonal
        // support positions get the room's frame.
        return room.depth == 1 && room.route.eyeSupportsRemoved
                || !diagonalSupport(ax, ay, az, r)
            ? Blocks.AIR.defaultBlockState() : colors.innerFrame(phase);
    }

    /**
     * Adds a radius-2 region ticket around the node's chunk; it lapses after the ticket type's 100
     * ticks.
     */
    static void warm(ServerLevel level, BlockPos node) {
        level.getChunkSource().addRegionTicket(PORTAL_TICKET, new ChunkPos(node), 2, node);
    }

    /**
     * Non-blocking: true only when every chunk overlapping node plus or minus the radii is already
     * loaded. + binds before >>, so the shift floors the sum, e.g. x -3 with radius 8 spans chunks
     * -1 to 0.
     */
    static boolean loaded(ServerLevel level, BlockPos node, int xRadius, int zRadius) {
        int maxX = node.getX() + xRadius >> 4;
        int maxZ = node.getZ() + zRadius >> 4;
        for (int x = node.getX() - xRadius >> 4; x <= maxX; x++) {
            for (int z = node.getZ() - zRadius >> 4; z <= maxZ; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the maps from a saved tag. Routes with a length outside 1..5 are dropped, and a
     * missing InteriorFeature leaves -1 so assignFeature rolls it again. Bridges whose wall is
     * vertical are dropped.
     */
    private static GridDepthRooms load(CompoundTag tag, HolderLookup.Provider registries) {
        GridDepthRooms data = new GridDepthRooms();
        for (Tag item : tag.getList("Routes", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) item;
            int length = saved.getInt("Length");
            if (length < 1 || length > 5) {
                continue;
            }
            Route route = new Route(
                BlockPos.of(saved.getLong("Root")),
                BlockPos.of(saved.getLong("Start")),
                length
            );
            route.ready = saved.getBoolean("Ready");
            route.eyeDefeated = saved.getBoolean("EyeDefeated");
            route.eyeCleared = saved.getBoolean("EyeCleared");
            route.eyeSupportsRemoved = saved.getBoolean("EyeSupportsRemoved");
            if (saved.hasUUID("EyeId")) {
                route.eyeId = saved.getUUID("EyeId");
            }
            route.building = saved.getBoolean("Building");
            route.reward = saved.getBoolean("Reward");
            route.flatShells = saved.getInt("FlatShells");
            route.terminalCube = saved.getBoolean("TerminalCube");
            route.glassShells = saved.getInt("GlassShells");
            route.interiorPalette = saved.getInt("InteriorPalette");
            if (saved.contains("InteriorFeature")) {
                route.interiorFeature = saved.getInt("InteriorFeature");
            }
            route.branchPortal = saved.getBoolean("BranchPortal");
            route.centerDecorated = saved.getBoolean("CenterDecorated");
            data.index(route);
        }
        for (Tag item : tag.getList("InnerBridges", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) item;
            BlockPos lower = BlockPos.of(saved.getLong("Lower"));
            Direction wall = Direction.from3DDataValue(saved.getInt("Wall"));
            if (wall.getAxis().isHorizontal()) {
                data.bridges.put(lower, new GridInnerBridges.Link(lower, wall));
            }
        }
        for (long position : tag.getLongArray("PreparedExterior")) {
            data.preparedExterior.add(BlockPos.of(position));
        }
        for (long position : tag.getLongArray("UpdatedExterior")) {
            data.updatedExterior.add(BlockPos.of(position));
        }
        return data;
    }

    /**
     * Writes every route, bridge and exterior set. BranchPortal is written only for branch routes
     * and reads back false for the rest.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag saved = new ListTag();
        for (Route route : roots.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Root", route.root.asLong());
            entry.putLong("Start", route.start.asLong());
            entry.putInt("Length", route.length);
            entry.putBoolean("Ready", route.ready);
            entry.putBoolean("EyeDefeated", route.eyeDefeated);
            entry.putBoolean("EyeCleared", route.eyeCleared);
            entry.putBoolean("EyeSupportsRemoved", route.eyeSupportsRemoved);
            if (route.eyeId != null) {
                entry.putUUID("EyeId", route.eyeId);
            }
            entry.putBoolean("Building", route.building);
            entry.putBoolean("Reward", route.reward);
            entry.putInt("FlatShells", route.flatShells);
            entry.putBoolean("TerminalCube", route.terminalCube);
            entry.putInt("GlassShells", route.glassShells);
            entry.putInt("InteriorPalette", route.interiorPalette);
            entry.putInt("InteriorFeature", route.interiorFeature);
            if (route.interiorFeature == TIME_BRANCH) {
                entry.putBoolean("BranchPortal", route.branchPortal);
            }
            entry.putBoolean("CenterDecorated", route.centerDecorated);
            saved.add(entry);
        }
        tag.put("Routes", saved);
        ListTag spans = new ListTag();
        for (GridInnerBridges.Link link : bridges.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Lower", link.lower().asLong());
            entry.putInt("Wall", link.wall().get3DDataValue());
            spans.add(entry);
        }
        tag.put("InnerBridges", spans);
        tag.putLongArray("PreparedExterior", preparedExterior.stream()
            .mapToLong(BlockPos::asLong)
            .toArray());
        tag.putLongArray("UpdatedExterior", updatedExterior.stream()
            .mapToLong(BlockPos::asLong)
            .toArray());
        return tag;
    }
}
