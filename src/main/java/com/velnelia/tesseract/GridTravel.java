/*
 * Keeps each player's place in the grid dimension and enforces how they may move between its
 * nodes. The per-tick handler finds the node around the player's body, stores it in persistent
 * data through remember, and lets the player change nodes only by walking a bridge that joins the
 * old and new nodes, by breaking through a glass shell panel, or by falling. Any other change
 * sends them back through rescue. The per-player maps hold bridge and pose samples from one tick
 * to the next; clearTransit wipes them whenever a player is teleported or leaves. Other listeners
 * control breathing, fall damage, which mobs may join the dimension, and enderman displacement
 * queued for the next server tick.
 */
package com.velnelia.tesseract;

import com.velnelia.axis.AxisWorld;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.ParadoxDecoyEntity;
import com.velnelia.entity.PhasingEnderman;
import com.velnelia.entity.PhasingMob;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.network.PhaseStepPayload;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.temporal.SandsOfTime;
import com.velnelia.temporal.TimeParadox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Tracks players in the grid dimension and moves them between its nodes. */
public final class GridTravel {
    /**
     * The bridge last walked outside a node. It is removed when the player re-enters a node, where
     * it must join the old and new nodes, or when they fall, where it picks the fall handling. All
     * four maps are weak-keyed, so a discarded player object drops its entries.
     */
    private static final Map<ServerPlayer, GridBridges.Link> CROSSINGS = new WeakHashMap<>();
    /**
     * Deck block stepped on last, so each deck block is stepped only once while the player stays
     * on it.
     */
    private static final Map<ServerPlayer, BlockPos> LAST_BRIDGE_STEP = new WeakHashMap<>();
    /**
     * Body x from the previous bridge tick, used to tell which way the player is walking.
     */
    private static final Map<ServerPlayer, Double> LAST_BRIDGE_X = new WeakHashMap<>();
    /**
     * Body pose from the previous gravity tick; the glass shell check traces from it to the
     * current body to find the panel crossed.
     */
    private static final Map<ServerPlayer, GridGravity.PoseAnchor> LAST_BODY = new WeakHashMap<>();
    /** Players queued for enderman displacement, with the node they were in when queued. */
    private static final Map<ServerPlayer, BlockPos> ENDERMAN_TRANSFERS = new WeakHashMap<>();

    /**
     * Persistent-data key holding the current node as a packed BlockPos long.
     */
    private static final String LAST_NODE = "velnelia.grid_axial_anchor";
    /** Persistent-data key holding the epoch of the player's current node. */
    public static final String LAYER = "velnelia.timeLayer";

    /**
     * How far the body may drop below the last node's centre before the player counts as fallen
     * off the bridge.
     */
    private static final double FALL_DEPTH = 9.5;
    private static final ResourceKey<DamageType> BRIDGE_FALL = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("velnelia", "bridge_fall"));

    private GridTravel() {
    }

    /** Records the home node as the player's current node and clears transit state. */
    public static void startAtHome(ServerPlayer player) {
        remember(player, GridSpace.HOME);
        clearTransit(player);
    }

    /**
     * All grid travel listeners are registered together here, including those of the helper
     * classes.
     */
    public static void register(IEventBus bus) {
        bus.addListener(GridTravel::tick);
        bus.addListener(GridTravel::breathe);
        bus.addListener(GridTravel::endermanTransfers);
        bus.addListener(SandsOfTime::onChronalMobDamage);
        // Every fourth tick, mobs inside the grid ripple the chrono glass around them.
        bus.addListener(EntityTickEvent.Post.class, event -> {
            Entity entity = event.getEntity();
            // The mask keeps tickCount values divisible by 4, for example 0, 4 and 8.
            if (entity instanceof Mob mob && (mob.tickCount & 3) == 0 && mob.level() instanceof ServerLevel world
                    && GridSpace.insideDimension(mob)) {
                ChronoGlass.ripple(world, mob);
            }
        });
        GridLimits.register(bus);
        GridScaffolding.register(bus);
        GridRepair.register(bus);
        GridSentinelProtection.register(bus);
        GridBossArenas.register(bus);
        // Portal travel is told about grid chunks that unload.
        bus.addListener(ChunkEvent.Unload.class, event -> {
            if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(GridSpace.DIMENSION)) {
                GridPortalTravel.chunkUnloaded(level, event.getChunk().getPos());
            }
        });
        // Players moving under grid gravity take no vanilla fall damage.
        bus.addListener(LivingFallEvent.class, event -> {
            // Under vanilla movement, normal fall damage still applies.
            if (event.getEntity() instanceof ServerPlayer player && GridSpace.insideDimension(player)
                    && !GridGravity.usesVanillaMovement(player))
                event.setCanceled(true);
        });
        // Only admitted mobs may join the grid dimension.
        bus.addListener(EntityJoinLevelEvent.class, event -> {
            // Only mobs joining the grid dimension are checked; other entities and dimensions pass
            // untouched.
            if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(GridSpace.DIMENSION))
                return;
            if (!(event.getEntity() instanceof Mob mob)) return;
            // A boss joins only if nestedEye holds and the eye rooms accept it; it skips the
            // resident rules below.
            if (mob instanceof GridBoss boss) {
                if (!boss.nestedEye() || !GridEyeRooms.accepts(level, boss)) event.setCanceled(true);
                return;
            }
            // Other mobs are considered only when no eye room is active at their node and they are
            // either loaded from disk or admitted by encounter spawns. Every mob not kept by a
            // return below is cancelled, so unlisted types never join.
            if (!GridEyeRooms.active(level, GridDepthRooms.of(level).find(GridSpace.center(mob.blockPosition())))
                    && (event.loadedFromDisk() || GridEncounterSpawns.admitsResident(level, mob))) {
                if (mob instanceof ChronomalyEntity || mob instanceof GridEncounterMob
                        || mob instanceof ParadoxDecoyEntity) return;
                if (mob instanceof PhasingMob || mob instanceof TachyonInterceptor) {
                    // These stay only while their body is inside a mob room.
                    Vec3 body = mob.getBoundingBox().getCenter();
                    BlockPos room = GridSpace.center(BlockPos.containing(body));
                    if (GridEncounterSpawns.hasMobRoom(level, room) && GridMobSurfaces.inside(room, body)) return;
                }
                event.setCanceled(true);
                return;
            }
            event.setCanceled(true);
        });
    }

    /** Outside a breathable node interior, players need water breathing. */
    private static void breathe(LivingBreatheEvent event) {
        // Invulnerable players, spectators and players outside the dimension keep vanilla
        // breathing.
        if (!(event.getEntity() instanceof Player player) || player.getAbilities().invulnerable
                || player.isSpectator() || !GridSpace.insideDimension(player)) return;
        Vec3 body = GridGravity.body(player);
        // Boss arenas are exempt.
        if (GridBossArenas.at(player.level(), body) != null) return;
        BlockPos node = GridSpace.center(BlockPos.containing(body));
        // The node test needs a valid tier and the body inside the node's layout, measured from
        // the node's centre.
        if (GridSpace.validTier(node.getY()) && GridSpace.layout(node).contains(body.subtract(Vec3.atCenterOf(node)))) {
            // A reserved room is breathable only once its route is ready.
            if (!GridPortalGeometry.reserved(node) || !(player.level() instanceof ServerLevel level)) return;
            GridDepthRooms.Room chamber = GridDepthRooms.of(level).find(node);
            if (chamber != null && chamber.route().ready) return;
        }
        // Reaching here means the body is outside any breathable interior. Air then depends only
        // on water breathing and never refills.
        event.setCanBreathe(MobEffectUtil.hasWaterBreathing(player));
        event.setRefillAirAmount(0);
    }

    /**
     * Runs after every player tick. The order of checks matters, because each early return skips
     * all the node tracking below it.
     */
    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.serverLevel();
        // A player in the legacy dimension is sent into the grid and does nothing else this tick.
        if (level.dimension().equals(AxisWorld.LEGACY)) {
            AxisWorld.enterGrid(player);
            return;
        }
        // Isolated boss arenas only get the flight limits and the arena tick.
        if (GridBossArenas.isolated(level) != null && player.isAlive() && !player.isSpectator()) {
            if (!player.isChangingDimension()) { GridLimits.groundFlight(player); GridBossArenas.tickPlayer(player); }
            return;
        }
        // Leaving the dimension, dying or spectating drops portal travel and every transit sample,
        // so stale bridges cannot apply later.
        if (!GridSpace.insideDimension(player) || !player.isAlive() || player.isSpectator()) {
            GridPortalTravel.leave(player);
            clearTransit(player);
            return;
        }
        if (player.isChangingDimension()) return;
        GridLimits.groundFlight(player);
        if ((player.tickCount & 3) == 0) ripple(player);
        // When an arena's player tick reports that it handled the player, the node logic is
        // skipped.
        if (GridBossArenas.tickPlayer(player)) return;
        Vec3 body = GridGravity.body(player);
        BlockPos nearest = GridSpace.center(BlockPos.containing(body));
        // Clamp the tracked node to the grid's vertical span.
        BlockPos center = nearest.atY(Math.clamp(nearest.getY(), GridSpace.FIRST_CENTER_Y, GridSpace.LAST_CENTER_Y));
        CompoundTag data = player.getPersistentData();
        // With no stored node, last equals the current node, so the first tick never counts as a
        // node change.
        BlockPos last = data.contains(LAST_NODE) ? BlockPos.of(data.getLong(LAST_NODE)) : center;
        Vec3 local = body.subtract(Vec3.atCenterOf(center));
        GridLayout layout = GridSpace.layout(center);
        // Once a second, prepare the exterior of an ordinary node the player is inside.
        if (player.tickCount % 20 == 0 && !GridPortalGeometry.reserved(center) && layout.contains(local))
            GridDepthRooms.of(level).prepareExterior(level, center);
        GridEncounterSpawns.tick(player, center);
        // Portal travel takes over while a doorway crossing is in progress.
        if (GridPortalTravel.tick(player, center, last, body)) { resetMovementSample(player); return; }
        // Without grid gravity, the stored node follows the player only while they are inside a
        // layout, and no bridge rules apply.
        if (!GridGravity.active(player)) {
            if (layout.contains(local)) remember(player, center);
            clearTransit(player);
            return;
        }

        // put returns the previous tick's pose. It is null right after a reset, which skips the
        // glass check for one tick.
        GridGravity.PoseAnchor previousPose = LAST_BODY.put(player, GridGravity.poseAnchor(player));
        GridBridges.Link bridge = GridBridges.walkingOn(center, local, layout);
        GridGravity.finishFlip(player, center, local, layout);

        if (!layout.contains(local)) {
            // Passing out through a glass panel of the shell leads to the neighbouring node.
            if (previousPose != null && crossGlassShell(player, last, previousPose, body)) return;
            // The bridge must touch the node the player came from; a bridge elsewhere is treated
            // like open space.
            if (bridge != null && (bridge.start().equals(last) || bridge.end().equals(last))) {
                CROSSINGS.put(player, bridge);
                // Every eighth tick, warm the node ahead and the one below.
                if ((player.tickCount & 7) == 0) {
                    BlockPos onward = last.equals(bridge.start()) ? bridge.end() : bridge.start();
                    GridDepthRooms.warm(level, onward);
                    BlockPos below = center.below(64);
                    if (GridSpace.validTier(below.getY())) GridDepthRooms.warm(level, below);
                }
                BlockPos deck = bridge.deckAt(center, body);
                // The player walks west when x has dropped by more than 0.001 since the last
                // sample. On the first sample, the player counts as walking west when they entered
                // from the bridge's end.
                Double before = LAST_BRIDGE_X.put(player, body.x);
                boolean westward = before == null ? bridge.end().equals(last) : body.x < before - 0.001;
                // Step the deck once for each new block walked onto.
                if (!player.isCreative() && player.onGround() && !deck.equals(LAST_BRIDGE_STEP.put(player, deck)))
                    GridBridgeBlock.step(level, deck, bridge.laneAt(deck), Direction.EAST,
                            bridge.width(), deck.getX(), westward);
            } else if (body.y < last.getY() - FALL_DEPTH) {
                // Falling means the body is more than FALL_DEPTH below the last node. For a last
                // node at y 64, a body at y 54 has fallen, since 54 is below 54.5.
                GridBridges.Link crossed = CROSSINGS.remove(player);
                if (crossed != null && !player.isCreative()) {
                    fallFromBridge(player, crossed.start(), crossed.end(), body);
                } else {
                    rescue(player, last);
                }
            }
            return;
        }

        // Back inside a node, the bridge samples end. The crossing is removed here and checked for
        // the node change.
        LAST_BRIDGE_STEP.remove(player);
        LAST_BRIDGE_X.remove(player);
        GridBridges.Link previous = CROSSINGS.remove(player);
        // In survival, a new node is accepted only if the bridge just walked is the one under the
        // player now and it joins the old and new nodes. Otherwise the player is returned to the
        // old node.
        if (!last.equals(center)) {
            if (!player.isCreative() && (previous == null || !previous.equals(bridge)
                    || !previous.joins(last, center))) {
                rescue(player, last);
                return;
            }
            int from = GridSpace.epoch(last.getX());
            int to = GridSpace.epoch(center.getX());
            // The effect plays only for a bridge crossing between epochs, with its direction given
            // by whether the epoch rises.
            if (from != to && previous != null) playEpochShift(player, to > from);
        }
        remember(player, center);

        // A nearby future window samples once a second.
        BlockPos windowPos = center.offset(layout.core());
        boolean nested = GridSpace.nested(center);
        // Nested nodes never sample. Distance squared below 100 means within 10 blocks of the
        // window.
        if (!nested && body.distanceToSqr(Vec3.atCenterOf(windowPos)) < 100 && player.tickCount % 20 == 0
                && level.getBlockEntity(windowPos) instanceof FutureWindow window)
            window.sample(level);
    }

    /**
     * Stores the node and its epoch in persistent data. The comparison below skips the write when
     * both are already stored.
     */
    static void remember(ServerPlayer player, BlockPos center) {
        CompoundTag data = player.getPersistentData();
        // A reserved room takes its epoch from its route's root.
        GridDepthRooms.Room interior = GridPortalGeometry.reserved(center)
                ? GridDepthRooms.of(player.serverLevel()).find(center) : null;
        int epoch = GridSpace.epoch(interior == null ? center.getX() : interior.route().root.getX());
        if (data.contains(LAST_NODE) && center.asLong() == data.getLong(LAST_NODE) && epoch == data.getInt(LAYER))
            return;
        data.putLong(LAST_NODE, center.asLong());
        data.putInt(LAYER, epoch);
    }

    /** Loads every chunk the node's layout covers. */
    static void loadNode(ServerLevel level, BlockPos center) {
        // Converts the layout's x and z extent to chunk coordinates with >>4. For a centre x of
        // 100 and a radius of 20, blocks 80 to 120 give chunks 5 to 7.
        GridLayout layout = GridSpace.layout(center);
        int minX = (center.getX() - layout.xRadius()) >> 4;
        int maxX = (center.getX() + layout.xRadius()) >> 4;
        int minZ = (center.getZ() - layout.zRadius()) >> 4;
        int maxZ = (center.getZ() + layout.zRadius()) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) level.getChunk(x, z);
    }

    /** A panel north of the node leads north, any other leads south. */
    static Direction fractureDirection(BlockPos node, BlockPos panel) {
        // A panel level with the node in z also leads south.
        return panel.getZ() < node.getZ() ? Direction.NORTH : Direction.SOUTH;
    }

    /** Handles a player passing out through a glass panel of the node's shell; returns whether it acted. */
    private static boolean crossGlassShell(ServerPlayer player, BlockPos node, GridGravity.PoseAnchor from, Vec3 to) {
        // The trace runs from the previous pose to the current body; it only applies to a node
        // with an interior.
        if (!GridSpace.hasInterior(node)) return false;
        GridLayout layout = GridSpace.layout(node);
        BlockPos panel = GridPortalGeometry.exitPanel(from.body(), to, node, layout);
        // The panel must be glass in the layout's designed state. What is actually placed there is
        // read below.
        if (panel == null || !GridSpace.stateAt(node, panel.subtract(node), layout).is(GridBlocks.GLASS.get()))
            return false;
        ServerLevel level = player.serverLevel();
        // Unloaded panels are ignored, so the world block state is read only from loaded chunks.
        if (!level.hasChunkAt(panel)) return false;
        // A solid panel puts the player back inside, unless they have no physics.
        if (!level.getBlockState(panel).getCollisionShape(level, panel).isEmpty()) {
            // With noPhysics, returning false lets the normal outside-node handling run instead.
            if (player.noPhysics) return false;
            restoreInsideShell(player, node, from);
            return true;
        }

        // An empty collision shape means the panel is broken through. The player moves one node
        // step of 64 blocks north or south, and is rescued to their own node if that fails.
        Direction direction = fractureDirection(node, panel);
        BlockPos target = node.relative(direction, 64);
        if (GridSpace.hasInterior(target) && arrive(player, target))
            level.playSound(null, player.blockPosition(), ChronoSounds.TEMPORAL_RELEASE.get(),
                    SoundSource.PLAYERS, 0.8F, 1.0F);
        else rescue(player, node);
        return true;
    }

    /** Puts the player back at their previous pose, or rescues them if that fails. */
    private static void restoreInsideShell(ServerPlayer player, BlockPos node, GridGravity.PoseAnchor previous) {
        // The pose is the body centre, so the feet sent to transfer lie half the current height
        // below it.
        double halfHeight = player.getBbHeight() / 2.0;
        Vec3 body = previous.forHeight(player.getBbHeight());
        // The space must be free at the previous pose and its down direction before the player is
        // put back.
        AABB bounds = GridGravity.boundsAt(player, body, previous.down());
        if (!player.level().noCollision(player, bounds)
                || !GridLimits.transfer(player, player.serverLevel(), body.add(0.0, -halfHeight, 0.0),
                player.getYRot(), player.getXRot())) {
            rescue(player, node);
            return;
        }
        clearTransit(player);
        GridPortalTravel.resetMovementSample(player);
        GridGravity.portalFace(player, node, previous.down());
        player.setOnGround(GridGravity.hasSupport(player, previous.down()));
        resetFall(player);
    }

    private static void playEpochShift(ServerPlayer player, boolean future) {
        // The payload code, sound and pitch are chosen by direction. A shift forward in epoch gets
        // the high pitch.
        if (player.connection.hasChannel(PhaseStepPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new PhaseStepPayload(player.getId(), future ? 5 : 6, 10, List.of()));
        }
        player.serverLevel().playSound(null, player.blockPosition(),
                future ? ChronoSounds.TEMPORAL_CRACK.get() : ChronoSounds.TEMPORAL_REWIND.get(),
                SoundSource.PLAYERS, 0.85F, future ? 1.85F : 0.55F);
    }

    /**
     * Ends any portal travel, then drops the player to the first node with an interior below the
     * bridge, and applies bridge-fall damage if they land.
     */
    static void fallFromBridge(ServerPlayer player, BlockPos start, BlockPos end, Vec3 body) {
        GridPortalTravel.leave(player);
        // Land in the first interior below either end of the bridge, nearer end first.
        boolean closerToStart = body.distanceToSqr(Vec3.atCenterOf(start))
                <= body.distanceToSqr(Vec3.atCenterOf(end));
        BlockPos near = closerToStart ? start : end;
        BlockPos far = closerToStart ? end : start;
        // For example, a near end at y 128 tries y 64, then y 0, and so on while the tier stays
        // valid. Each tier tries the near end before the far one.
        for (int y = near.getY() - 64; GridSpace.validTier(y); y -= 64) {
            if (landBelowBridge(player, near.atY(y)) || (!near.equals(far) && landBelowBridge(player, far.atY(y)))) {
                applyBridgeFall(player);
                return;
            }
        }
        // With no landing below, the player is rescued. Damage applies only if the rescue kept
        // them in the grid, not after leaveGrid.
        rescue(player, near);
        if (GridSpace.insideDimension(player)) applyBridgeFall(player);
    }

    private static boolean landBelowBridge(ServerPlayer player, BlockPos node) {
        return GridSpace.hasInterior(node) && arrive(player, node);
    }

    /** Deals 30% of max health as bridge-fall damage, then afflicts a time paradox if the player lives. */
    static void applyBridgeFall(ServerPlayer player) {
        Holder.Reference<DamageType> type = player.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(BRIDGE_FALL);
        // For 20 max health this deals 6 damage.
        player.hurt(new DamageSource(type), player.getMaxHealth() * 0.3F);
        if (player.isAlive()) TimeParadox.afflict(player, 200);
    }

    /**
     * Tries the given node, then the home node, unless they are the same. If both fail, the player
     * is removed from the grid.
     */
    static void rescue(ServerPlayer player, BlockPos last) {
        if (arrive(player, last) || (!last.equals(GridSpace.HOME) && arrive(player, GridSpace.HOME))) return;
        // Neither the last node nor home can take the player: leave the grid.
        AxisWorld.leaveGrid(player);
        clearTransit(player);
    }

    /**
     * Teleports the player onto a floor spot in the node. It returns false without moving them if
     * the footprint crosses the world border, no landing is found, or transfer fails.
     */
    private static boolean arrive(ServerPlayer player, BlockPos center) {
        ServerLevel level = player.serverLevel();
        GridLayout layout = GridSpace.layout(center);
        // Both opposite corners of the layout's footprint must lie inside the border.
        if (!level.getWorldBorder().isWithinBounds(center.offset(-layout.xRadius(), 0, -layout.zRadius()))
                || !level.getWorldBorder().isWithinBounds(center.offset(layout.xRadius(), 0, layout.zRadius())))
            return false;
        // The chunks are loaded first because floorLanding tests collisions across the whole
        // layout.
        loadNode(level, center);
        Vec3 feet = floorLanding(player, level, center, layout);
        // Only a successful arrival updates the stored node and clears transit state.
        if (feet == null || !GridLimits.transfer(player, level, feet, player.getYRot(), player.getXRot())) return false;
        resetFall(player);
        remember(player, center);
        clearTransit(player);
        return true;
    }

    /**
     * Used after every teleport so the move is accepted, momentum is dropped and no fall distance
     * carries over.
     */
    private static void resetFall(ServerPlayer player) {
        player.connection.resetPosition();
        player.setDeltaMovement(Vec3.ZERO);
        // Marks the player so the zeroed velocity is sent to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
    }

    /** Queues the player to be moved to a neighbouring node on the next server tick. */
    public static void queueEndermanDisplacement(ServerPlayer player) {
        // Not inside a primeval arena.
        if (PrimevalArena.at(player.level(), GridGravity.body(player)) != null) return;
        // putIfAbsent keeps the node from the first request when several arrive before the queue
        // drains.
        ENDERMAN_TRANSFERS.putIfAbsent(player, GridSpace.center(BlockPos.containing(GridGravity.body(player))));
    }

    private static void endermanTransfers(ServerTickEvent.Post event) {
        // The queue is copied and cleared before processing, so any request added during the loop
        // waits for the next tick.
        if (ENDERMAN_TRANSFERS.isEmpty()) return;
        ArrayList<Map.Entry<ServerPlayer, BlockPos>> pending = new ArrayList<>();
        ENDERMAN_TRANSFERS.forEach((player, node) -> pending.add(Map.entry(player, node)));
        ENDERMAN_TRANSFERS.clear();
        for (var transfer : pending) {
            ServerPlayer player = transfer.getKey();
            ServerLevel level = player.serverLevel();
            BlockPos node = transfer.getValue();
            // A transfer is dropped unless the player is connected, alive, in survival or
            // adventure, still in the dimension, below 60% health and still in the queued node.
            // For 20 max health, health must be below 12.
            if (level.getServer() != event.getServer() || player.hasDisconnected() || !player.isAlive()
                    || player.isSpectator() || player.isCreative() || !GridSpace.insideDimension(player)
                    || player.getHealth() >= player.getMaxHealth() * 0.6F
                    || !node.equals(GridSpace.center(BlockPos.containing(GridGravity.body(player)))))
                continue;
            // Neighbours of a depth room are taken from its route's root.
            GridDepthRooms.Room room = GridDepthRooms.of(level).find(node);
            BlockPos root = room == null ? node : room.route().root;
            // Try the six neighbouring nodes in random order.
            List<Direction> directions = Util.shuffledCopy(Direction.values(), level.random);
            Vec3 source = GridGravity.body(player);
            // The first neighbour that has an interior and accepts the player wins. If none does,
            // the player stays where they are.
            for (Direction direction : directions) {
                BlockPos neighbor = root.relative(direction, 64);
                if (GridSpace.hasInterior(neighbor) && arrive(player, neighbor)) {
                    GridPortalTravel.leave(player);
                    Vec3 destination = GridGravity.body(player);
                    // Particle bursts and teleport sounds mark both ends of the move, with a lower
                    // pitch at the source and a higher one at the destination.
                    PhasingEnderman.portalBurst(level, source, player.getBbHeight());
                    PhasingEnderman.portalBurst(level, destination, player.getBbHeight());
                    level.playSound(null, BlockPos.containing(source), SoundEvents.ENDERMAN_TELEPORT,
                            SoundSource.HOSTILE, 1.0F, 0.8F);
                    level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                            SoundSource.HOSTILE, 1.0F, 1.2F);
                    break;
                }
            }
        }
    }

    /**
     * Clears every per-player sample, including the gravity flip. Call it after any teleport or
     * exit so no crossing outlives the move.
     */
    static void clearTransit(ServerPlayer player) {
        CROSSINGS.remove(player);
        LAST_BRIDGE_STEP.remove(player);
        LAST_BRIDGE_X.remove(player);
        resetMovementSample(player);
        GridGravity.clearFlip(player);
    }

    /** Forgets the last sampled body pose. */
    static void resetMovementSample(ServerPlayer player) {
        LAST_BODY.remove(player);
    }

    /** Nearest free spot with solid ground just below, searched around a point near the node's floor. */
    static Vec3 floorLanding(ServerPlayer player, ServerLevel level, BlockPos center, GridLayout layout) {
        // The search starts 7 blocks below and 4 blocks toward positive z from the centre.
        BlockPos preferred = center.offset(0, -7, 4);
        // withinManhattan walks outward from the start by Manhattan distance within 11 blocks in x
        // and z, staying at the same height, so nearer spots are tried first.
        for (BlockPos offset : BlockPos.withinManhattan(BlockPos.ZERO, 11, 0, 11)) {
            BlockPos pos = preferred.offset(offset);
            BlockPos local = pos.subtract(center);
            int x = Math.abs(local.getX());
            int z = Math.abs(local.getZ());
            // Skips spots within 2 blocks of the layout edge. With an x radius of 20, any spot
            // with |x| above 18 is skipped.
            if (x > layout.xRadius() - 2 || z > layout.zRadius() - 2) continue;
            Vec3 feet = Vec3.atBottomCenterOf(pos);
            AABB box = GridGravity.boundsAt(player, feet.add(0, player.getBbHeight() / 2.0, 0), Direction.DOWN);
            // A spot is accepted when the player's box is free there but collides once lowered by
            // 0.075, meaning solid ground lies just below.
            if (level.noCollision(box) && !level.noCollision(box.move(0, -0.075, 0))) return feet;
        }
        return null;
    }

    /** Ripples the chrono glass around the player. */
    static void ripple(ServerPlayer player) {
        // Called every fourth tick from the player tick.
        ChronoGlass.ripple(player.serverLevel(), player);
    }
}
