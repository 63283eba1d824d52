/*
 * Keeps a saved, per-level record of which encounter mob each grid room has spawned, and decides
 * where grid mobs spawn, land, blink and flee. A player-driven tick scans the grid nodes around
 * the player, 64 blocks apart. The scan is throttled per player and per room. For each room it may
 * spawn a chronomaly patrol, then fills the room through populateRoom, which rolls seeded families
 * and hands off to spawnWild for ordinary monsters or to spawnRoomMob for sentinels, anchors and
 * parasites. Both spawn paths share the three-resident cap from livingResidents and
 * hasSlotAfterTrimming. Static helpers called by the mobs pick targets, faces, blink and escape
 * points inside the mob's territory; defeated and unlinkSavedParasite update the encounters map,
 * the only saved state.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.ParadoxDecoyEntity;
import com.velnelia.entity.ParadoxDecoys;
import com.velnelia.entity.PhasingMob;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.registry.ChronoEntityTypeRegistry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Tracks grid room encounters and spawns room residents and patrols around players. */
public final class GridEncounterSpawns extends SavedData {
    /**
     * Key for a room's tracked encounter of one kind; record equality lets each room hold at most
     * one entry per kind in the encounters map.
     */
    private record Encounter(BlockPos room, GridEncounterMob.Kind kind) {
    }

    /** The spawned encounter mob, and for a paired parasite its projection and offset. */
    private record Spawned(UUID entity, UUID projection, BlockPos offset) {
    }

    /**
     * Cooldown key for ordinary monsters: one timer per room and entity type, so different types
     * in the same room are throttled independently.
     */
    private record WildSpawn(BlockPos room, EntityType<?> type) {
    }

    /**
     * Builds an empty instance when nothing is stored and routes stored NBT through load; of uses
     * it to get the single instance kept per level.
     */
    private static final SavedData.Factory<GridEncounterSpawns> FACTORY = new SavedData.Factory<>(
            GridEncounterSpawns::new, GridEncounterSpawns::load);
    /**
     * Distance in blocks from the patrol home, compared squared, within which a bridge-walking
     * player can become a patrol target.
     */
    private static final int PATROL_REACH = 52;
    /**
     * Most slot-occupying mobs one room holds; populateRoom also makes exactly this many slot
     * rolls.
     */
    private static final int ROOM_MOB_LIMIT = 3;
    private static final int STANDALONE_REACH = 12;
    /** Parasites are standalone; pairing a projection with a core is disabled. */
    private static final boolean LINK_PARASITE_TO_CORE = false;
    /**
     * Spawn families returned by spawnFamily; each selects its own mob pool in populateRoom.
     */
    enum Family {
        BASIC,
        STASIS,
        TACHYON
    }

    /**
     * Maps room and kind to the mob that holds that encounter. An entry with a null entity marks a
     * defeated encounter, and it still blocks respawning because spawnRoomMob tests containsKey.
     */
    private final Map<Encounter, Spawned> encounters = new HashMap<>();
    /**
     * Game tick before which spawnWild won't try that room and type again; save never writes it,
     * so cooldowns reset on reload.
     */
    private final Map<WildSpawn, Long> nextWildSpawn = new HashMap<>();
    /**
     * Game tick at which each room node was last scanned; it limits rescans to one per 30 ticks
     * and is not saved either.
     */
    private final Map<BlockPos, Long> roomCheckedAt = new HashMap<>();
    /**
     * Game tick after which tick prunes expired cooldowns and stale scan stamps.
     */
    private long nextCleanup;
    private long nextRouteWarmup;

    /**
     * Fetches or creates the level's instance under a fixed storage key, so every caller in the
     * same level shares one set of maps.
     */
    private static GridEncounterSpawns of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "velnelia_grid_encounters");
    }

    /**
     * Periodically checks the loaded grid rooms around the player, spawning patrols
     * and populating rooms that have not been checked recently.
     */
    static void tick(ServerPlayer player, BlockPos origin) {
        ServerLevel level = player.serverLevel();
        // Staggers scans by entity id so players don't all scan on the same tick; each player
        // scans once every 30 ticks, e.g. id 7 runs when tickCount is 23, 53, 83 and so on.
        if ((player.tickCount + player.getId()) % 30 != 0) {
            return;
        }
        // Nothing spawns on peaceful or when the mob-spawning game rule is off.
        if (!naturalSpawning(level)) {
            return;
        }

        GridDepthRooms rooms = GridDepthRooms.of(level);
        GridEncounterSpawns data = of(level);
        long now = level.getGameTime();
        // At most once per 60 ticks, drops cooldowns that have already passed and scan stamps at
        // least 60 ticks old, so the maps don't keep an entry for every room a player has passed.
        if (now >= data.nextCleanup) {
            data.nextWildSpawn.values().removeIf(tick -> tick <= now);
            data.roomCheckedAt.values().removeIf(tick -> tick + 60L <= now);
            data.nextCleanup = now + 60;
        }

        // Scan radius in grid cells, from the server view distance: a view distance of 10 gives
        // (10 + 3) / 4 = 3, so 7 by 7 columns and nodes from 192 below to 192 above the origin,
        // clamped to the fixed vertical limits.
        int range = Math.max(1, (level.getServer().getPlayerList().getViewDistance() + 3) / 4);
        int lowestY = Math.max(GridSpace.FIRST_CENTER_Y, origin.getY() - range * 64);
        int highestY = Math.min(GridSpace.LAST_CENTER_Y, origin.getY() + range * 64);
        BlockPos pendingRoute = null;
        double nearestRouteDistance = Double.POSITIVE_INFINITY;
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                // Each step of dx or dz moves 64 blocks, to the neighbouring grid column.
                BlockPos column = origin.offset(dx * 64, 0, dz * 64);
                // Columns in unloaded chunks are skipped before any per-node lookup.
                if (!level.hasChunkAt(column)) {
                    continue;
                }
                for (int y = lowestY; y <= highestY; y += 64) {
                    BlockPos node = column.atY(y);
                    GridDepthRooms.Room room = rooms.find(node);
                    if (!hasMobRoom(node, room)) {
                        continue;
                    }
                    // A node with no stamp defaults to now - 30, which passes; a stamped node
                    // waits until 30 ticks have passed since its last scan.
                    if (data.roomCheckedAt.getOrDefault(node, now - 30) + 30 > now) {
                        continue;
                    }
                    GridLayout layout = GridSpace.layout(node);
                    // The room's whole x and z footprint must be loaded before anything is placed
                    // or counted in it.
                    if (!GridDepthRooms.loaded(level, node, layout.xRadius(), layout.zRadius())) {
                        continue;
                    }
                    // The stamp is written before spawning, so the room is throttled even when
                    // every spawn attempt fails.
                    data.roomCheckedAt.put(node, now);
                    // Patrols need an outer interior room in entity-ticking range and a seeded
                    // one-in-four pick with salt 25, so the same nodes host patrols every time in
                    // a given world.
                    if (outerPatrolRoom(node, room) && level.isPositionEntityTicking(node)
                            && selected(level, node, 25, 4, 0)) {
                        data.spawnPatrol(level, node);
                    }
                    // Populating runs for every scanned room, whether or not it got a patrol.
                    data.populateRoom(level, node, room);
                }
            }
        }
        // Warm up and populate a pending route room at most once every 25 ticks.
        if (pendingRoute != null && level.getGameTime() >= data.nextRouteWarmup) {
            data.nextRouteWarmup = level.getGameTime() + 25L;
            GridDepthRooms.Room room = rooms.prepare(level, pendingRoute);
            if (room != null && room.route().ready) {
                GridDepthRooms.warm(level, room.atDepth(1).node());
                data.populateRoom(level, pendingRoute, room);
            }
        }
    }

    /**
     * Variant for callers that have only a node; looks up the room record first.
     */
    static boolean hasMobRoom(ServerLevel level, BlockPos node) {
        return hasMobRoom(node, GridDepthRooms.of(level).find(node));
    }

    /**
     * A node can hold mobs if its grid cell has an interior or it belongs to a ready route room;
     * room is null for nodes outside any route.
     */
    private static boolean hasMobRoom(BlockPos node, GridDepthRooms.Room room) {
        return GridSpace.hasInterior(node)
                || room != null && room.route().ready;
    }

    /** Patrols only spawn around outer rooms with an interior. */
    private static boolean outerPatrolRoom(BlockPos node, GridDepthRooms.Room room) {
        // A null room means no route covers the node, which counts as outer, the same as depth 0.
        return GridSpace.hasInterior(node) && (room == null || room.depth() == 0);
    }

    /**
     * Decides cap membership: phasing mobs and interceptors always count, while any mob outside
     * the four listed classes never counts.
     */
    private static boolean occupiesRoomSlot(Mob mob) {
        // Projections and summoned chronomalies don't count toward a room's cap.
        return mob instanceof PhasingMob
                || mob instanceof TachyonInterceptor
                || mob instanceof GridEncounterMob encounter && !encounter.isProjection()
                || mob instanceof ChronomalyEntity chronomaly && !chronomaly.isSummoned();
    }

    /** Living mobs inside the room that count toward its resident cap. */
    static List<Mob> livingResidents(ServerLevel level, BlockPos room) {
        // Queries the layout's full x and z span, from 8 blocks below the node up to its ceiling;
        // inRoom then keeps only mobs whose box center lies inside the exact room shape.
        GridLayout layout = GridSpace.layout(room);
        AABB bounds = AABB.encapsulatingFullBlocks(
                room.offset(-layout.xRadius(), -8,
                        -layout.zRadius()),
                room.offset(layout.xRadius(), layout.ceiling(),
                        layout.zRadius()));
        return level.getEntitiesOfClass(Mob.class, bounds,
                mob -> mob.isAlive() && occupiesRoomSlot(mob)
                        && inRoom(room, mob.getBoundingBox().getCenter()));
    }

    /**
     * Veto check for a mob joining a room. It allows dead or non-counting mobs, and positions
     * outside any mob room or outside the room shape. Otherwise it allows the mob only while the
     * room is under the cap.
     */
    static boolean admitsResident(ServerLevel level, Mob mob) {
        if (!mob.isAlive() || !occupiesRoomSlot(mob)) {
            return true;
        }
        Vec3 body = mob.getBoundingBox().getCenter();
        // Snaps the body center to its grid node, so the check uses the room the mob is physically
        // in, not its recorded home.
        BlockPos node = GridSpace.center(BlockPos.containing(body));
        return !hasMobRoom(level, node) || !inRoom(node, body)
                || hasRoomSlot(level, node);
    }

    private static boolean hasRoomSlot(ServerLevel level, BlockPos node) {
        return livingResidents(level, node).size() < ROOM_MOB_LIMIT;
    }

    /**
     * Discards residents beyond the room's cap, except those ranked 0, and returns
     * whether the room still has a free slot.
     */
    private boolean hasSlotAfterTrimming(ServerLevel level, BlockPos node) {
        List<Mob> residents = livingResidents(level, node);
        // At or under the cap nothing is trimmed: exactly 3 residents means no free slot, 2 means
        // one.
        if (residents.size() <= ROOM_MOB_LIMIT) {
            return residents.size() < ROOM_MOB_LIMIT;
        }
        // Sorts by rank, then UUID, so the order, and with it which mobs survive, is the same on
        // every run; the first three are always kept.
        residents.sort(Comparator
                .comparingInt((Mob mob) -> residentPriority(mob, node))
                .thenComparing(Entity::getUUID));
        // Rank 0 mobs past index 2 are kept, so the room can stay above three when several of them
        // are present.
        for (Mob mob : residents.subList(ROOM_MOB_LIMIT, residents.size())) {
            if (residentPriority(mob, node) == 0) {
                continue;
            }
            // Clears the encounter record only when it names this exact mob, so a newer mob of the
            // same kind keeps its entry; removing the key lets the room spawn that kind again.
            if (mob instanceof GridEncounterMob encounter) {
                Encounter key = new Encounter(node, encounter.kind());
                Spawned entry = encounters.get(key);
                if (entry != null && mob.getUUID().equals(entry.entity)) {
                    encounters.remove(key);
                    setDirty();
                }
            }
            mob.discard();
        }
        // Returns false even after trimming, since at least three residents remain, so
        // populateRoom skips this pass.
        return false;
    }

    /** Rank used when trimming a crowded room; rank 0 is never trimmed, higher ranks sort last. */
    private static int residentPriority(Mob mob, BlockPos node) {
        if (mob.hasCustomName()) {
            return 0;
        }
        // Encounter mobs are ranked only in the room they were spawned for; sentinels sort before
        // anchors, and parasites after both.
        if (mob instanceof GridEncounterMob encounter && node.equals(encounter.sourceRoom())) {
            return switch (encounter.kind()) {
                case SENTINEL -> 1;
                case ANCHOR -> 2;
                case PARASITE -> 3;
            };
        }
        // Persistent phasing mobs and interceptors, as spawnWild makes them, rank 4 and are
        // trimmed first; any other mob falls to rank 0 and is kept.
        if ((mob instanceof PhasingMob || mob instanceof TachyonInterceptor)
                && mob.isPersistenceRequired()) {
            return 4;
        }
        return 0;
    }

    /**
     * Tries to add one ordinary monster to the room. It skips while the room and type cooldown
     * runs, while the room is full, or when a resident of the same type exists, so each type
     * appears at most once per room.
     */
    private void spawnWild(ServerLevel level, BlockPos room, EntityType<? extends Monster> type) {
        WildSpawn key = new WildSpawn(room, type);
        List<Mob> residents = livingResidents(level, room);
        if (nextWildSpawn.getOrDefault(key, 0L) > level.getGameTime()
                || residents.size() >= ROOM_MOB_LIMIT
                || residents.stream().anyMatch(mob -> mob.getType() == type)) {
            return;
        }

        // One instance is created up front and repositioned on each attempt below.
        Monster mob = type.create(level);
        if (mob == null) {
            return;
        }

        // Tachyon interceptors always land on the floor; others on a random face.
        Vec3 center = Vec3.atCenterOf(room);
        // Up to 36 tries; each picks a face and a point up to 6 blocks from the center in that
        // face's plane, rotated into the face's frame before the landing is resolved.
        for (int attempt = 0; attempt < 36; attempt++) {
            Direction face = mob instanceof TachyonInterceptor
                    ? Direction.DOWN
                    : Direction.from3DDataValue(level.random.nextInt(6));
            Vec3 offset = new Vec3(
                    level.random.nextDouble() * 12.0 - 6.0, 0.0,
                    level.random.nextDouble() * 12.0 - 6.0);
            Vec3 feet = GridMobSurfaces.landing(level, mob, room,
                    center.add(GridGravity.rotate(GridGravity.alignment(face), offset)), face);
            // No surface was found for this try.
            if (feet == null) {
                continue;
            }
            // Phasing mobs record the grid face they cling to; other monsters are only positioned.
            if (mob instanceof PhasingMob phasing) {
                phasing.placeOnGridFace(room, face, feet);
            } else {
                mob.setPos(feet);
            }
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(feet)),
                    MobSpawnType.NATURAL, null);
            if (!level.noCollision(mob, mob.getBoundingBox())) {
                continue;
            }
            // Made persistent so it doesn't despawn by distance; this also ranks it 4 for
            // trimming.
            mob.setPersistenceRequired();
            if (level.addFreshEntity(mob)) {
                // A successful spawn holds this room and type off for 600 ticks.
                nextWildSpawn.put(key, level.getGameTime() + 600);
                return;
            }
        }
        // After 36 failed tries the room and type wait only 100 ticks.
        nextWildSpawn.put(key, level.getGameTime() + 100);
    }

    /** The nearest eligible player in the room, possibly redirected to a paradox decoy. */
    public static LivingEntity gridTarget(Monster mob, ServerLevel level, BlockPos room) {
        // Searches a box one block past the layout's display radius. It keeps players who are
        // eligible, attackable by the mob and whose body is in the room. The nearest may be
        // swapped for a paradox decoy, and null means none qualified.
        return level.getEntitiesOfClass(ServerPlayer.class,
                        new AABB(room).inflate(GridSpace.layout(room).displayRadius() + 1),
                        player -> eligible(player) && mob.canAttack(player)
                                && inRoom(room, GridGravity.body(player))).stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .map(player -> ParadoxDecoys.redirect(mob, player))
                .orElse(null);
    }

    private static boolean pendingParasite(ServerLevel level, BlockPos node,
                                           GridDepthRooms.Room room, GridEncounterSpawns data) {
        return node.getX() > 0 && GridSpace.epoch(node.getX()) != 0
                && !GridPortalGeometry.reserved(node)
                && (room == null || !room.route().ready
                        || !level.hasChunkAt(room.atDepth(1).node()))
                && selected(level, node, 13, 3, 0)
                && !data.encounters.containsKey(new Encounter(node, GridEncounterMob.Kind.PARASITE));
    }

    /** Populates a route room when natural spawning is on and the room is ticking. */
    static void prepareAperture(ServerPlayer player, GridDepthRooms.Room room) {
        ServerLevel level = player.serverLevel();
        if (naturalSpawning(level) && level.isPositionEntityTicking(room.node())) {
            // Goes through the same trimming and slot rolls as the periodic scan.
            of(level).populateRoom(level, room.node(), room);
        }
    }

    /**
     * Rolls three slots for the room and spawns by family; the cap is checked once here and again
     * inside each spawn helper.
     */
    private void populateRoom(ServerLevel level, BlockPos node, GridDepthRooms.Room room) {
        // A room that is already full, or has just been trimmed back to full, gets no new rolls.
        if (!hasSlotAfterTrimming(level, node)) {
            return;
        }
        // Route rooms seed from the route root and their depth; unrouted nodes seed from
        // themselves at depth 0.
        BlockPos root = room == null ? node : room.route().root;
        int depth = room == null ? 0 : room.depth();
        for (int slot = 0; slot < ROOM_MOB_LIMIT; slot++) {
            // Seeded by route root, depth and slot so a room always rolls the same mobs.
            long seed = Mth.getSeed(root.getX(),
                    root.getY() + 33 + depth * 31
                            + slot * 211,
                    root.getZ()) ^ level.getSeed();
            // A fresh generator per slot, so the draws in one slot never shift another slot's
            // rolls.
            RandomSource roll = RandomSource.create(seed);
            // The first slot is more likely to be filled than the others.
            if (roll.nextInt(100) < (slot == 0 ? 78 : 48)) {
            // The family draw uses the route root's x, so a whole route shares one regional mix.
            Family family = spawnFamily(root.getX(), roll.nextInt(100));
            switch (family) {
                case BASIC -> {
                    // Ordinary monsters need the node to be entity-ticking; continue moves on to
                    // the next slot.
                    if (!level.isPositionEntityTicking(node)) {
                        continue;
                    }
                    // Even split between the four phasing types.
                    EntityType<? extends Monster> type = switch (roll.nextInt(4)) {
                        case 0 -> ChronoEntityTypeRegistry.PHASING_CREEPER.get();
                        case 1 -> ChronoEntityTypeRegistry.PHASING_SKELETON.get();
                        case 2 -> ChronoEntityTypeRegistry.PHASING_ZOMBIE.get();
                        default -> ChronoEntityTypeRegistry.PHASING_ENDERMAN.get();
                    };
                    // Two slots rolling the same type give one mob, because spawnWild refuses a
                    // type already resident.
                    spawnWild(level, node, type);
                }
                case STASIS -> {
                    // A coin flip between sentinel and anchor; anchors are placed around the
                    // guarded aperture, or the node when there is none.
                    GridEncounterMob.Kind kind = roll.nextBoolean()
                            ? GridEncounterMob.Kind.SENTINEL
                            : GridEncounterMob.Kind.ANCHOR;
                    BlockPos aperture = kind == GridEncounterMob.Kind.ANCHOR
                            ? guardAperture(node, room)
                            : null;
                    spawnRoomMob(level, node, aperture == null ? node : aperture, kind);
                }
                case TACHYON -> {
                    // Half go to interceptors, which need ticking just like basic mobs; the other
                    // half go to parasites through spawnRoomMob.
                    if (roll.nextBoolean()) {
                        if (!level.isPositionEntityTicking(node)) {
                            continue;
                        }
                        spawnWild(level, node, ChronoEntityTypeRegistry.TACHYON_INTERCEPTOR.get());
                    } else {
                        spawnRoomMob(level, node, node, GridEncounterMob.Kind.PARASITE);
                    }
                }
            }
            }
        }
    }

    /** Far west favours stasis mobs, far east tachyon mobs, the middle basic ones. */
    static Family spawnFamily(int x, int roll) {
        // Rolls 0-71 give the region's main family (72%), 72-85 the second (14%) and 86-99 the
        // third (14%); e.g. x = -800 with roll 80 gives BASIC.
        if (x < -500) {
            return roll < 72 ? Family.STASIS
                    : roll < 86 ? Family.BASIC : Family.TACHYON;
        }
        if (x > 500) {
            return roll < 72 ? Family.TACHYON
                    : roll < 86 ? Family.BASIC : Family.STASIS;
        }
        return roll < 72 ? Family.BASIC
                : roll < 86 ? Family.STASIS : Family.TACHYON;
    }

    private static boolean naturalSpawning(ServerLevel level) {
        return level.getDifficulty() != Difficulty.PEACEFUL
                && level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING);
    }

    /**
     * Deterministic one-in-denominator pick from position, salt, depth and world seed; floorMod
     * keeps negative seeds in range, so denominator 4 picks nodes whose seed mod 4 is 0.
     */
    private static boolean selected(ServerLevel level, BlockPos root, int salt, int denominator, int depth) {
        long seed = Mth.getSeed(root.getX(), root.getY() + salt + depth * 23, root.getZ()) ^ level.getSeed();
        return Math.floorMod(seed, denominator) == 0;
    }

    /**
     * Players who can be hunted: alive, not spectating or creative, and not in a peaceful level.
     * observing, by contrast, excludes only the dead and spectators.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative()
                && player.level().getDifficulty() != Difficulty.PEACEFUL;
    }

    /**
     * An anchor follows eligible players in its level; inside the grid dimension
     * only those in its home room.
     */
    public static boolean canAnchorFollow(GridEncounterMob anchor, ServerPlayer player) {
        return eligible(player) && player.level() == anchor.level()
                && (!GridSpace.insideDimension(anchor)
                        || inRoom(anchor.home(), GridGravity.body(player)));
    }

    /**
     * Spawns one chronomaly homed on the node unless a live patrol with that home exists within 64
     * blocks, so each node keeps at most one patrol nearby.
     */
    private void spawnPatrol(ServerLevel level, BlockPos node) {
        AABB search = new AABB(node).inflate(64.0);
        if (!level.getEntitiesOfClass(ChronomalyEntity.class, search,
                mob -> mob.isAlive() && mob.isGridPatrol() && node.equals(mob.gridPatrolHome()))
                .isEmpty()) {
            return;
        }

        ChronomalyEntity mob = ChronoEntityTypeRegistry.CHRONOMALY.get().create(level);
        if (mob == null) {
            return;
        }
        // Home is set first because patrolDestination samples around it.
        mob.setGridPatrolHome(node);
        Vec3 feet = patrolDestination(mob);
        // The patrol starts at its first destination; if all 16 samples fail, nothing spawns on
        // this scan.
        if (feet != null && place(level, mob, feet)) {
            level.addFreshEntity(mob);
        }
    }

    /** Whether the player walks on a bridge deck within reach of the patrol's home. */
    public static boolean isBridgeTarget(ChronomalyEntity mob, ServerPlayer player) {
        if (player.level() != mob.level() || !eligible(player)) {
            return false;
        }
        Vec3 body = GridGravity.body(player);
        // Compared squared: 52 squared is 2704.
        if (body.distanceToSqr(Vec3.atCenterOf(mob.gridPatrolHome()))
                > PATROL_REACH * PATROL_REACH) {
            return false;
        }
        BlockPos node = GridSpace.center(BlockPos.containing(body));
        if (GridPortalGeometry.reserved(node)) {
            return false;
        }
        GridLayout layout = GridSpace.layout(node);
        Vec3 local = body.subtract(Vec3.atCenterOf(node));
        // A player inside a room's layout is not on a bridge.
        if (layout.contains(local)) {
            return false;
        }
        // Needs both a bridge link under the player and a deck block at the computed deck
        // position.
        GridBridges.Link link = GridBridges.walkingOn(node, local, layout);
        return link != null && GridBridgeBlock.hasDeck(player.level().getBlockState(
                link.deckAt(node, body)));
    }

    /** Open patrol space lies outside rooms and reserved portal cells. */
    public static boolean isOpenPatrolSpace(Vec3 feet, float height) {
        // Tests the body midpoint, half the height above the feet, rather than the feet.
        Vec3 body = feet.add(0.0, height / 2.0, 0.0);
        BlockPos node = GridSpace.center(BlockPos.containing(body));
        return !GridPortalGeometry.reserved(node) && !inRoom(node, body);
    }

    /**
     * Samples up to 16 points on a ring 15 to 25 blocks from home horizontally and up to 10 blocks
     * above or below it. It returns the first point that is open patrol space and free of
     * collisions and liquid. It returns null on a non-server level or when every sample fails.
     */
    public static Vec3 patrolDestination(ChronomalyEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return null;
        }

        Vec3 home = Vec3.atCenterOf(mob.gridPatrolHome());
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2;
            double radius = 15.0 + mob.getRandom().nextDouble() * 10.0;
            Vec3 feet = home.add(Math.cos(angle) * radius,
                    mob.getRandom().nextDouble() * 20.0 - 10.0, Math.sin(angle) * radius);
            // Skip destinations too close to the current position.
            if (feet.distanceToSqr(mob.position()) < 25.0) {
                continue;
            }
            if (isOpenPatrolSpace(feet, mob.getBbHeight())
                    && canOccupy(level, mob, feet)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Spawns one sentinel, anchor or parasite for the room and records it; any existing key, even
     * a defeated entry with null ids, blocks it, as does a full room.
     */
    private void spawnRoomMob(ServerLevel level, BlockPos room, BlockPos around, GridEncounterMob.Kind kind) {
        Encounter key = new Encounter(room, kind);
        if (encounters.containsKey(key) || !hasRoomSlot(level, room)) {
            return;
        }
        // Before making a new parasite, adopts a live one already homed here that has no record.
        if (kind == GridEncounterMob.Kind.PARASITE) {
            List<GridEncounterMob> residents = level.getEntitiesOfClass(GridEncounterMob.class,
                    new AABB(room).inflate(GridSpace.layout(room).displayRadius() + 1),
                    mob -> mob.isAlive() && mob.kind() == kind && room.equals(mob.home()));
            if (!residents.isEmpty()) {
                // The unlink call may already write this mob's record; putIfAbsent keeps whatever
                // entry is there.
                unlinkSavedParasite(residents.getFirst(), level);
                encounters.putIfAbsent(key, new Spawned(residents.getFirst().getUUID(), null, null));
                setDirty();
                return;
            }
        }

        GridEncounterMob mob = type(kind).create(level);
        if (mob == null) {
            return;
        }
        // Home and source are both the room, with no core link, before placement.
        mob.placeInRoom(room, room, null);
        // Anchors use the offsets near around; the others use the lower set. A failed placement or
        // a rejected add leaves no record, so a later scan retries.
        if (!placeInRoom(level, mob, room, around, kind == GridEncounterMob.Kind.ANCHOR)
                || !level.addFreshEntity(mob)) {
            return;
        }
        encounters.put(key, new Spawned(mob.getUUID(), null, null));
        setDirty();
    }

    private void spawnParasite(ServerLevel level, GridDepthRooms.Room source) {
        Encounter key = new Encounter(source.node(), GridEncounterMob.Kind.PARASITE);
        if (encounters.containsKey(key)) {
            return;
        }
        BlockPos child = source.atDepth(source.depth() + 1).node();
        if (!hasRoomSlot(level, child)) {
            return;
        }

        GridEncounterMob core = type(GridEncounterMob.Kind.PARASITE).create(level);
        GridEncounterMob projection = type(GridEncounterMob.Kind.PARASITE).create(level);
        if (core == null || projection == null) {
            return;
        }
        core.placeInRoom(child, source.node(), null);
        projection.placeInRoom(source.node(), source.node(), core.getUUID());
        if (!placeInRoom(level, core, child, child, true)
                || !placeInRoom(level, projection, source.node(), source.entrance(), false)
                || !level.addFreshEntity(core)) {
            return;
        }
        if (!level.addFreshEntity(projection)) {
            core.discard();
            return;
        }
        encounters.put(key, new Spawned(core.getUUID(), projection.getUUID(),
                core.blockPosition().subtract(child)));
        setDirty();
    }

    /**
     * Maps each kind to its registered entity type; the switch covers every kind, so adding a kind
     * fails to compile until it is mapped.
     */
    private static EntityType<GridEncounterMob> type(GridEncounterMob.Kind kind) {
        return switch (kind) {
            case SENTINEL -> ChronoEntityTypeRegistry.BRASS_SENTINEL.get();
            case ANCHOR -> ChronoEntityTypeRegistry.TIME_ANCHOR.get();
            case PARASITE -> ChronoEntityTypeRegistry.CHRONO_PARASITE.get();
        };
    }

    /**
     * Tries six fixed offsets from around, in order, and keeps the first where the feet and a
     * point 0.3 above the head both lie inside the room and the body fits. The near-aperture set
     * sits mostly 2 to 4 blocks below around, with one point 3 above; the other set sits 4 to 7
     * below.
     */
    private static boolean placeInRoom(ServerLevel level, GridEncounterMob mob,
                                       BlockPos room, BlockPos around, boolean nearAperture) {
        int[][] candidates = nearAperture
                ? new int[][]{{0, -4, 0}, {4, -2, 0},
                {-4, -2, 0}, {0, -2, 4}, {0, -2, -4}, {0, 3, 0}}
                : new int[][]{{4, -7, 2}, {-4, -7, -2},
                {2, -7, -4}, {-2, -7, 4},
                {4, -4, 1}, {-4, -4, -1}};
        Vec3 origin = Vec3.atCenterOf(room);
        GridLayout layout = GridSpace.layout(room);
        for (int[] offset : candidates) {
            Vec3 feet = Vec3.atBottomCenterOf(around.offset(offset[0], offset[1], offset[2]));
            // Layout tests take positions relative to the room center.
            boolean headFits = layout.contains(
                    feet.add(0.0, mob.getBbHeight() + 0.3, 0.0).subtract(origin));
            if (headFits && layout.contains(feet.subtract(origin))
                    && place(level, mob, feet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the mob only when canOccupy accepts the spot, resetting yaw and pitch to zero; on
     * false the mob stays where it was.
     */
    private static boolean place(ServerLevel level, LivingEntity mob, Vec3 feet) {
        if (!canOccupy(level, mob, feet)) {
            return false;
        }
        mob.moveTo(feet.x, feet.y, feet.z, 0.0f, 0.0f);
        return true;
    }

    /**
     * Rejects positions outside the build height, in unloaded chunks or past the world border
     * first. Then the current pose's bounding box at the feet must be collision-free and hold no
     * liquid.
     */
    private static boolean canOccupy(ServerLevel level, LivingEntity mob, Vec3 feet) {
        BlockPos pos = BlockPos.containing(feet);
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        AABB bounds = mob.getDimensions(mob.getPose()).makeBoundingBox(feet);
        return level.noCollision(mob, bounds) && !level.containsAnyLiquid(bounds);
    }

    /**
     * Whether a live anchor homed on this room is within 7 blocks of its entrance; always false on
     * peaceful.
     */
    static boolean anchored(ServerLevel level, GridDepthRooms.Room room) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        return !level.getEntitiesOfClass(GridEncounterMob.class,
                new AABB(room.entrance()).inflate(7.0),
                mob -> mob.isAlive() && mob.kind() == GridEncounterMob.Kind.ANCHOR
                        && room.node().equals(mob.home())).isEmpty();
    }

    static BlockPos parasitePreview(ServerLevel level, GridDepthRooms.Room room) {
        return null;
    }

    public static void recordCorePosition(GridEncounterMob mob, ServerLevel level) {
        // Parasites are standalone (see LINK_PARASITE_TO_CORE), so no core position is kept.
    }

    /** Makes a linked or displaced parasite a standalone resident of its home room and records it. */
    public static void unlinkSavedParasite(GridEncounterMob mob, ServerLevel level) {
        // Acts only on parasites in the grid dimension with both home and source set that are
        // projections or cores living away from their source room.
        if (mob.kind() != GridEncounterMob.Kind.PARASITE || mob.home() == null
                || mob.sourceRoom() == null || !GridSpace.insideDimension(mob)
                || (!mob.isProjection() && mob.home().equals(mob.sourceRoom()))) {
            return;
        }
        // Rehomes the mob to its home room with no core link.
        mob.placeInRoom(mob.home(), mob.home(), null);
        GridEncounterSpawns data = of(level);
        Encounter key = new Encounter(mob.home(), GridEncounterMob.Kind.PARASITE);
        Spawned entry = data.encounters.get(key);
        // An existing standalone record with an entity id is left alone, even when it names
        // another mob; otherwise this mob becomes the recorded parasite.
        if (entry != null && entry.projection == null && entry.entity != null) {
            return;
        }
        data.encounters.put(key, new Spawned(mob.getUUID(), null, null));
        data.setDirty();
    }

    /**
     * Picks targets only for sentinels and parasites, and only in the grid, in a primeval arena,
     * or when standalone outside them.
     */
    public static LivingEntity target(GridEncounterMob mob, ServerLevel level) {
        boolean grid = GridSpace.insideDimension(mob) || primevalRoom(mob) != null;
        if (!grid && !mob.isStandalone()) {
            return null;
        }
        if (mob.isProjection()) {
            Spawned entry = of(level).encounters.get(new Encounter(
                    mob.sourceRoom(), GridEncounterMob.Kind.PARASITE));
            Entity core = level.getEntity(mob.trueCore());
            // A projection is discarded when its record is gone or names another core, or when its
            // core is loaded but dead; a core that isn't loaded passes both tests.
            if (entry == null || !mob.trueCore().equals(entry.entity)
                    || core instanceof LivingEntity living && !living.isAlive()) {
                mob.discard();
                return null;
            }
        } else if (mob.kind() != GridEncounterMob.Kind.SENTINEL
                && mob.kind() != GridEncounterMob.Kind.PARASITE) {
            return null;
        }
        boolean sentinel = mob.kind() == GridEncounterMob.Kind.SENTINEL;
        // Sentinels scan 40 blocks; outside the grid they take anyone within 40 (1600 squared),
        // inside it only players in their territory. Parasites scan 17 blocks and always use
        // territory.
        List<ServerPlayer> players = level.getEntitiesOfClass(
                ServerPlayer.class, mob.getBoundingBox().inflate(sentinel ? 40.0 : 17.0),
                player -> observing(player) && (sentinel && !grid
                        ? mob.distanceToSqr(player) <= 1_600.0
                        : inTerritory(mob, GridGravity.body(player), grid)));
        if (sentinel && players.stream().anyMatch(player -> sees(player, mob))) {
            // A sentinel doesn't act while any nearby player is looking at it.
            return null;
        }
        // Observers were gathered for the sight check, but only eligible players become targets;
        // e.g. a creative player can hold a sentinel still by watching it, yet is never chased.
        return players.stream()
                .filter(GridEncounterSpawns::eligible)
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .map(player -> ParadoxDecoys.redirect(mob, player))
                .orElse(null);
    }

    private static boolean observing(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator();
    }

    /** Whether a world position lies inside the room's layout. */
    private static boolean inRoom(BlockPos room, Vec3 body) {
        return GridSpace.layout(room).contains(body.subtract(Vec3.atCenterOf(room)));
    }

    /**
     * Counts as a primeval arena only for an arena encounter mob in a level whose isolated arena
     * is the stasis one, and only with a home, around which the arena is built.
     */
    public static PrimevalArena primevalRoom(GridEncounterMob mob) {
        return PrimevalArena.encounterMob(mob)
                && GridBossArenas.isolated(mob.level()) == GridBossArenas.Arena.STASIS
                && mob.home() != null
                ? new PrimevalArena(mob.home()) : null;
    }

    /**
     * In a primeval arena the whole arena counts; otherwise the home room, or
     * 12 blocks around home outside the grid.
     */
    private static boolean inTerritory(GridEncounterMob mob, Vec3 body, boolean grid) {
        PrimevalArena room = primevalRoom(mob);
        if (room != null) {
            return room.contains(body);
        }
        return grid ? inRoom(mob.home(), body)
                : Vec3.atCenterOf(mob.home()).distanceToSqr(body) < STANDALONE_REACH * STANDALONE_REACH;
    }

    /** A landing position and the face the mob stands on there. */
    public record Landing(Vec3 position, Direction support) {
    }

    /** The face a grid-room sentinel should stand on to reach its target; DOWN otherwise. */
    public static Direction targetFace(GridEncounterMob mob, LivingEntity target) {
        // Arena sentinels, sentinels outside the grid and every other kind stand on the floor.
        if (mob.kind() != GridEncounterMob.Kind.SENTINEL || !GridSpace.insideDimension(mob)
                || primevalRoom(mob) != null) {
            return Direction.DOWN;
        }
        // Follows a player's grid gravity when active, then a decoy's surface, and otherwise the
        // room face nearest the target's center.
        if (target instanceof ServerPlayer player && GridGravity.active(player)) {
            return GridGravity.down(player);
        }
        if (target instanceof ParadoxDecoyEntity decoy) {
            return decoy.surface();
        }
        return GridSpace.layout(mob.home()).nearestFace(
                target.getBoundingBox().getCenter().subtract(Vec3.atCenterOf(mob.home())));
    }

    /** Lands a sentinel on the nearest room face, or null when it is too far from any face. */
    public static Landing initialSentinelLanding(GridEncounterMob mob, ServerLevel level) {
        Vec3 body = mob.getBoundingBox().getCenter();
        if (primevalRoom(mob) != null) {
            return supportedLanding(level, mob, body, Direction.DOWN);
        }
        if (!GridSpace.insideDimension(mob)) {
            return null;
        }
        GridLayout layout = GridSpace.layout(mob.home());
        Vec3 local = body.subtract(Vec3.atCenterOf(mob.home()));
        Direction face = layout.nearestFace(local);
        // Too far when the surface lies more than half the mob's height plus 1.9 blocks from its
        // center; e.g. a mob 2 blocks tall lands only within 2.9 blocks.
        if (GridGravity.surfaceDepth(layout, local, face)
                > mob.getBbHeight() / 2.0 + 1.9) {
            return null;
        }
        return supportedLanding(level, mob, body, face);
    }

    /** Picks a blink destination near the target, or near an idle spot when there is no target. */
    public static Landing blinkDestination(GridEncounterMob mob, ServerLevel level,
                                           LivingEntity target) {
        // grid covers both the grid dimension and primeval arenas; other mobs blink only when
        // standalone.
        boolean grid = GridSpace.insideDimension(mob) || primevalRoom(mob) != null;
        if (!grid && !mob.isStandalone()) {
            return null;
        }
        BlockPos home = mob.home();
        // With a target, aims at its center lowered by half the mob's height; without one,
        // idleBlinkCenter picks a spot or vetoes the blink.
        Vec3 center = target == null ? idleBlinkCenter(mob, level, grid)
                : target.getBoundingBox().getCenter().add(0.0,
                        -mob.getBbHeight() / 2.0f, 0.0);
        if (center == null) {
            return null;
        }
        // The target's center is also the end point for the line-of-sight check.
        Vec3 eye = target == null ? null : target.getBoundingBox().getCenter();
        // The core field to avoid sits at the layout core offset from home, except on reserved
        // portal cells.
        BlockPos field = grid && !GridPortalGeometry.reserved(home)
                ? home.offset(GridSpace.layout(home).core()) : home;
        Direction face = target == null ? mob.supportFace() : targetFace(mob, target);
        // Grid sentinels are mounted: offsets are rotated into the support face's frame and
        // snapped to a surface.
        boolean mounted = grid && mob.kind() == GridEncounterMob.Kind.SENTINEL;
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2;
            // Idle blinks land 3.4 to 5 blocks from the center, targeted ones 0.9 to 1.75 blocks.
            // The vertical spread is 1.6 with a target, else 1.0 for sentinels and 6.0 for others,
            // centered on zero.
            double radius = target == null
                    ? 3.4 + mob.getRandom().nextDouble() * 1.6
                    : 0.9 + mob.getRandom().nextDouble() * 0.85;
            double verticalRange = target != null ? 1.6
                    : mob.kind() == GridEncounterMob.Kind.SENTINEL ? 1.0 : 6.0;
            Vec3 offset = new Vec3(Math.cos(angle) * radius,
                    (mob.getRandom().nextDouble() - 0.5) * verticalRange, Math.sin(angle) * radius);
            Vec3 feet = center.add(mounted
                    ? GridGravity.rotate(GridGravity.alignment(face), offset) : offset);
            Landing landing = mounted
                    ? supportedLanding(level, mob, feet.add(0.0, mob.getBbHeight() / 2.0f, 0.0), face)
                    : new Landing(feet, face);
            // Rejects failed surface snaps and spots less than one block from the current
            // position.
            if (landing == null || landing.position.distanceToSqr(mob.position()) < 1.0) {
                continue;
            }
            // Uses the box the mob would have on that face; both its min and max corners must be
            // in territory, a test that anchors outside the grid skip.
            AABB box = mob.boundsAt(landing.position, face);
            boolean withinTerritory = (!grid && mob.kind() == GridEncounterMob.Kind.ANCHOR)
                    || inTerritory(mob, new Vec3(box.minX, box.minY, box.minZ), grid)
                    && inTerritory(mob, new Vec3(box.maxX, box.maxY, box.maxZ), grid);
            // Stay inside the territory and clear of the room's core field.
            if (!withinTerritory || grid && primevalRoom(mob) == null
                    && GridSpace.radius(box.getCenter().subtract(Vec3.atCenterOf(field))) < 3.2) {
                continue;
            }
            if (!mounted && !canOccupy(level, mob, landing.position)) {
                continue;
            }
            // With a target, the landing's center needs an unobstructed block ray to the target's
            // center.
            if (eye != null && !clearRay(mob, box.getCenter(), eye)) {
                continue;
            }
            return landing;
        }
        return null;
    }

    /**
     * Pairs sentinelLanding's feet with the face they were resolved against; a null result stays
     * null.
     */
    private static Landing supportedLanding(ServerLevel level, GridEncounterMob mob,
                                            Vec3 body, Direction normal) {
        Vec3 feet = sentinelLanding(level, mob, body, normal);
        return feet == null ? null : new Landing(feet, normal);
    }

    /** In a primeval arena lands on the arena floor; elsewhere on the home room's surface. */
    public static Vec3 sentinelLanding(ServerLevel level, GridEncounterMob mob, Vec3 body, Direction normal) {
        PrimevalArena room = primevalRoom(mob);
        if (room == null) {
            return GridMobSurfaces.landing(level, mob, mob.home(), body, normal);
        }
        // Only the height changes: x and z stay the body's, and y becomes the arena's floor top.
        Vec3 feet = new Vec3(body.x, room.floorTop(), body.z);
        AABB box = mob.boundsAt(feet, Direction.DOWN);
        // The spot must be free, with something solid just below it.
        return room.contains(box.getCenter()) && canOccupy(level, mob, feet)
                && !level.noCollision(mob, box.move(0.0, -0.075, 0.0))
                ? feet : null;
    }

    /** A free nearby spot that leads the parasite away from the threat. */
    public static Vec3 parasiteEscape(GridEncounterMob mob, ServerLevel level, Vec3 threat) {
        // Samples 32 points 3 to 7 blocks away horizontally and up to 2 blocks up or down. Each
        // point scores its horizontal travel away from the threat plus 0.08 per block of range;
        // e.g. 5 blocks straight away scores 5 + 0.4 = 5.4. With no threat only the range bonus
        // counts, so farther points win.
        boolean grid = GridSpace.insideDimension(mob) || primevalRoom(mob) != null;
        Vec3 origin = mob.position();
        Vec3 away = threat == null ? Vec3.ZERO
                : origin.subtract(threat).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 best = null;
        double score = Double.NEGATIVE_INFINITY;
        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2;
            double range = 3.0 + mob.getRandom().nextDouble() * 4.0;
            Vec3 delta = new Vec3(Math.cos(angle) * range,
                    (mob.getRandom().nextDouble() - 0.5) * 4.0, Math.sin(angle) * range);
            Vec3 point = origin.add(delta);
            // In the grid the body midpoint must stay in territory, and every candidate must be
            // free to occupy.
            if (grid && !inTerritory(mob, point.add(0.0, mob.getBbHeight() / 2.0f, 0.0), true)
                    || !canOccupy(level, mob, point)) {
                continue;
            }
            double candidate = delta.dot(away) + range * 0.08;
            if (candidate > score) {
                score = candidate;
                best = point;
            }
        }
        // Null when no sampled point qualified.
        return best;
    }

    private static Vec3 idleBlinkCenter(GridEncounterMob mob, ServerLevel level, boolean grid) {
        // Projections never idle-blink.
        if (mob.isProjection()) {
            return null;
        }
        // A standalone sentinel idle-blinks in place, but only while at least one observing player
        // is within 12 blocks in its territory and none of them sees it.
        if (mob.kind() == GridEncounterMob.Kind.SENTINEL) {
            if (!mob.isStandalone()) {
                return null;
            }
            List<ServerPlayer> witnesses = level.getEntitiesOfClass(ServerPlayer.class,
                    mob.getBoundingBox().inflate(12.0),
                    player -> observing(player) && inTerritory(mob, GridGravity.body(player), grid));
            if (!witnesses.isEmpty()
                    && witnesses.stream().noneMatch(player -> sees(player, mob))) {
                return mob.position();
            }
            return null;
        }
        Vec3 center;
        // Other kinds pick an anchor point: one block above home's base outside the grid, the
        // guarded aperture for anchors, the current spot when standalone, or 2 blocks below the
        // home center.
        if (!grid) {
            center = Vec3.atBottomCenterOf(mob.home()).add(0.0, 1.0, 0.0);
        } else if (mob.kind() == GridEncounterMob.Kind.ANCHOR) {
            BlockPos aperture = guardAperture(mob.home(), GridDepthRooms.of(level).find(mob.home()));
            if (aperture == null) {
                return null;
            }
            center = Vec3.atCenterOf(aperture).add(0.0, -0.5, 0.0);
        } else if (mob.isStandalone()) {
            center = mob.position();
        } else {
            center = Vec3.atCenterOf(mob.home()).add(0.0, -2.0, 0.0);
        }
        // An observing player within 40 blocks (1600 squared) of that point is required, so idle
        // blinking stops when nobody is near.
        return level.players().stream().anyMatch(player -> observing(player)
                && player.position().distanceToSqr(center) < 1_600.0) ? center : null;
    }

    private static BlockPos guardAperture(BlockPos home, GridDepthRooms.Room room) {
        if (room != null) {
            // The last room of a route has no child aperture to guard.
            return room.depth() < room.route().length ? room.entrance() : null;
        }
        // Rooms without a route record guard their layout core, unless the node is a reserved
        // portal cell.
        return GridPortalGeometry.reserved(home) ? null
                : home.offset(GridSpace.layout(home).core());
    }

    public static boolean canHit(GridEncounterMob mob, LivingEntity target) {
        // Block-ray test from the target's center to the mob's; fluids and entities don't block
        // it.
        return clearRay(mob, target.getBoundingBox().getCenter(), mob.getBoundingBox().getCenter());
    }

    /**
     * Whether the player looks toward the mob's center or either end along its support
     * axis with a clear line of sight.
     */
    private static boolean sees(ServerPlayer player, GridEncounterMob mob) {
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        Vec3 body = mob.getBoundingBox().getCenter();
        // Probes the center and points 35% of the height either way along the support normal, so a
        // sentinel on a wall is probed along its length, not just vertically.
        for (double offset : new double[]{0.0, mob.getBbHeight() * 0.35,
                -mob.getBbHeight() * 0.35}) {
            Vec3 spot = body.relative(mob.supportFace().getOpposite(), offset);
            Vec3 direction = spot.subtract(eye);
            // A probe closer than 0.1 blocks counts as seen; otherwise the look vector must be
            // within about 45.6 degrees (cosine 0.7) and the ray must be clear.
            if (direction.lengthSqr() < 0.01
                    || look.dot(direction.normalize()) >= 0.7
                    && clearRay(player, eye, spot)) {
                return true;
            }
        }
        return false;
    }

    private static boolean clearRay(LivingEntity observer, Vec3 from, Vec3 to) {
        // Clips against block collision shapes only, ignoring fluids; MISS means nothing blocked
        // the segment.
        return observer.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer)
        ).getType() == HitResult.Type.MISS;
    }

    public static void defeated(GridEncounterMob mob, ServerLevel level) {
        // Only the grid mob currently recorded for its source room counts; a stale or replaced mob
        // leaves the record as it is.
        if (!GridSpace.insideDimension(mob) || mob.sourceRoom() == null || mob.isProjection()) {
            return;
        }
        GridEncounterSpawns data = of(level);
        Encounter key = new Encounter(mob.sourceRoom(), mob.kind());
        Spawned entry = data.encounters.get(key);
        if (entry == null || !mob.getUUID().equals(entry.entity)) {
            return;
        }
        // Keeps the key with null ids instead of removing it, so spawnRoomMob's containsKey check
        // stops the room from spawning that kind again.
        data.encounters.put(key, new Spawned(null, null, null));
        data.setDirty();
        // A linked projection is discarded together with its core.
        if (entry.projection != null && level.getEntity(entry.projection) instanceof GridEncounterMob projection) {
            projection.discard();
        }
    }

    private static GridEncounterSpawns load(CompoundTag tag, HolderLookup.Provider registries) {
        GridEncounterSpawns data = new GridEncounterSpawns();
        // Matches each compound's Kind string against every kind's id; an unknown id adds no
        // entry.
        for (Tag rawEncounter : tag.getList("Encounters", Tag.TAG_COMPOUND)) {
            CompoundTag encounterTag = (CompoundTag) rawEncounter;
            for (GridEncounterMob.Kind kind : GridEncounterMob.Kind.values()) {
                if (!kind.id.equals(encounterTag.getString("Kind"))) {
                    continue;
                }
                UUID entity = encounterTag.hasUUID("Entity") ? encounterTag.getUUID("Entity") : null;
                UUID projection = encounterTag.hasUUID("Projection") ? encounterTag.getUUID("Projection") : null;
                // Room and offset are stored as packed BlockPos longs; absent UUIDs and offset
                // read back as null.
                BlockPos offset = encounterTag.contains("Offset")
                        ? BlockPos.of(encounterTag.getLong("Offset")) : null;
                if (kind == GridEncounterMob.Kind.PARASITE && projection != null) {
                    // Parasites are standalone: keep the projection as the recorded
                    // entity and drop the pairing.
                    entity = projection;
                    projection = null;
                    offset = null;
                    // Marked dirty so the converted form is written back on the next save.
                    data.setDirty();
                }
                data.encounters.put(new Encounter(BlockPos.of(encounterTag.getLong("Room")), kind),
                        new Spawned(entity, projection, offset));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes one compound per encounter with packed room and kind id, leaving out null ids and
        // offset; only the encounters map is saved.
        ListTag list = new ListTag();
        encounters.forEach((encounter, spawned) -> {
            CompoundTag encounterTag = new CompoundTag();
            encounterTag.putLong("Room", encounter.room.asLong());
            encounterTag.putString("Kind", encounter.kind.id);
            if (spawned.entity != null) {
                encounterTag.putUUID("Entity", spawned.entity);
            }
            if (spawned.projection != null) {
                encounterTag.putUUID("Projection", spawned.projection);
            }
            if (spawned.offset != null) {
                encounterTag.putLong("Offset", spawned.offset.asLong());
            }
            list.add(encounterTag);
        });
        tag.put("Encounters", list);
        return tag;
    }
}
