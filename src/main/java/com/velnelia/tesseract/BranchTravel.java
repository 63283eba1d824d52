/*
 * Moves players between the Grid and branch dimensions and keeps per-branch echoes alive. A branch
 * gate calls use, which queues a Pending entry; the per-player tick then finishes that entry, or,
 * inside a branch, checks falling, the exit column and anomalies. All three ways out share recall,
 * which tries a row next to the branch gate and then the root node's floor. tickEchoes is a
 * separate entry point that respawns saved echoes and creates missing ones. State lives in two
 * weak player-keyed maps, so a player object that is no longer referenced drops out without
 * explicit cleanup.
 */
package com.velnelia.tesseract;

import com.velnelia.branch.BranchChunkGenerator;
import com.velnelia.branch.BranchRecipe;
import com.velnelia.branch.BranchSave;
import com.velnelia.branch.BranchWorlds;
import com.velnelia.entity.BranchDoubleEntity;
import com.velnelia.network.BranchPortalPayload;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoSounds;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Travel into a branch floor and out again.
 *
 *  <p>Entering is deferred: the destination world is opened and its spawn warmed,
 *  then on later ticks the player is moved in once the landing is loaded, as long
 *  as they stay near the gate and the attempt has not expired.
 *
 *  <p>Returning happens through the generator's exit column, the legacy return gate,
 *  or falling below the world; the player lands next to the branch gate in the Grid,
 *  or on the root node's floor as a fallback. */
public final class BranchTravel {
    /**
     * One queued entry: the branch to open, the level and gate the player started from, and the
     * source-level game time at which the attempt lapses.
     */
    private record Pending(BranchSave.Entry entry, ServerLevel source, BlockPos gate, long expires) {}
    private static final Map<ServerPlayer, Pending> ENTERING = new WeakHashMap<>();
    /**
     * Remembers the branch dimension whose return portal was last sent to each player, so the
     * payload goes out once per visit; onTick clears it whenever the player is outside a branch.
     */
    private static final Map<ServerPlayer, ResourceLocation> RETURN_VIEWS = new WeakHashMap<>();

    private BranchTravel() {}

    /** Outbound: a ready branch gate inside the Grid.  Inbound: the legacy return
     *  gate of a branch floor. */
    public static boolean use(ServerPlayer player, BlockPos gate) {
        ServerLevel here = player.serverLevel();
        // Inside a branch, only the gate at the legacy return position does anything, and it sends
        // the player back.
        if (BranchSave.branchKey(here.dimension()))
            return gate.equals(BranchChunkGenerator.LEGACY_RETURN) && recall(player);
        if (!GridSpace.insideDimension(player)) return false;
        GridDepthRooms.Room room = GridDepthRooms.of(here).find(GridSpace.center(gate));
        // The clicked block must be exactly the room's node, and that room's route must be ready
        // and hold a branch gate; otherwise the use is not handled.
        return room != null && room.node().equals(gate)
                && room.route().ready && room.branchGate() && enter(player, room);
    }

    /** Opens the branch behind the room's gate and queues the player for entry. */
    static boolean enter(ServerPlayer player, GridDepthRooms.Room room) {
        if (!player.isAlive() || player.isSpectator()) return false;
        // A second use while queued still counts as handled, but it does not reset the expiry or
        // open the world again.
        if (ENTERING.containsKey(player)) return true;

        ServerLevel source = player.serverLevel();
        BlockPos gate = room.node();
        BranchSave.Entry entry = BranchSave.of(player.getServer())
                .discover(room.route().root, gate, source.getSeed());
        ServerLevel destination = BranchWorlds.open(player.getServer(), entry);
        GridDepthRooms.warm(destination, destination.getSharedSpawnPos());
        // 220 ticks is eleven seconds at the normal 20 ticks per second; completeEntry compares it
        // against the source level's clock.
        ENTERING.put(player, new Pending(entry, source, gate, source.getGameTime() + 220L));
        player.displayClientMessage(Component.translatable("branch.velnelia.preparing"), true);
        return true;
    }

    /** Finishes pending entries and, inside a branch, handles falling out of the
     *  world, legacy landing cleanup, the return portal and anomalies. */
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Pending pending = ENTERING.get(player);
        // A queued player is handled only by completeEntry on that tick, so none of the branch
        // checks below run for them.
        if (pending != null) { completeEntry(player, pending); return; }
        ServerLevel level = player.serverLevel();
        if (!BranchSave.branchKey(level.dimension())) { RETURN_VIEWS.remove(player); return; }
        if (!player.isAlive() || player.isSpectator()) return;
        BranchSave save = BranchSave.of(player.getServer());
        BranchSave.Entry entry = save.get(level.dimension());
        if (entry == null) return;
        // Falling six blocks past the bottom returns the player; with a minimum build height of
        // -64, that starts below y -70.
        if (player.getY() < level.getMinBuildHeight() - 6) { recall(player); return; }

        // Older branches without generated terrain got a built landing; clean it
        // up once, after its chunks are loaded.
        if (!entry.cleanedLanding() && entry.recipe().terrain().isEmpty())
            cleanLegacyLanding(level, save, entry);
        // Returns true only when the player stood in the exit column and recall succeeded; a
        // failed recall lets anomalies still apply this tick.
        if (tickReturnPortal(level, player, entry)) return;
        // Anomalies are applied every ten ticks.
        if (player.tickCount % 10 == 0) applyAnomalies(level, player, entry);
    }

    private static boolean tickReturnPortal(ServerLevel level, ServerPlayer player, BranchSave.Entry entry) {
        if (!(level.getChunkSource().getGenerator() instanceof BranchChunkGenerator generator)) return false;
        BlockPos at = generator.exit();
        if (at == null) return false;
        ResourceLocation key = level.dimension().location();
        // The portal payload is sent only to clients that registered its channel, and only once
        // per branch until the player leaves branches.
        if (!key.equals(RETURN_VIEWS.get(player)) && player.connection.hasChannel(BranchPortalPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player,
                    new BranchPortalPayload(key, at, entry.recipe().past()));
            RETURN_VIEWS.put(player, key);
        }
        Vec3 local = player.position().subtract(Vec3.atBottomCenterOf(at));
        // The player is inside the column when their feet are within 0.55 blocks of its base
        // height and within 0.68 blocks of its axis horizontally.
        return Math.abs(local.y) < 0.55 && local.horizontalDistanceSqr() < 0.68 * 0.68
                && recall(player);
    }

    private static void cleanLegacyLanding(ServerLevel level, BranchSave save, BranchSave.Entry entry) {
        BlockPos center = BranchChunkGenerator.LEGACY_ENTRY;
        // If the area is not loaded yet, nothing changes and the entry stays unmarked, so onTick
        // tries again on later ticks.
        if (!GridDepthRooms.loaded(level, center, 8, 11)) return;
        int floor = center.getY();
        // Only the Y of LEGACY_ENTRY is used: the 15 by 15 square spans absolute x and z from -7
        // to 7, one block below the floor.
        for (BlockPos pos : BlockPos.betweenClosed(-7, floor - 1, -7, 7, floor - 1, 7))
            if (level.getBlockState(pos).is(Blocks.DEEPSLATE_TILES))
                level.setBlockAndUpdate(pos, Blocks.GRASS_BLOCK.defaultBlockState());
        // Lanterns at the four corners (±5, floor, ±5) are removed only if they are still sea
        // lanterns.
        for (int x : new int[]{-5, 5}) for (int z : new int[]{-5, 5}) {
            BlockPos lamp = new BlockPos(x, floor, z);
            if (level.getBlockState(lamp).is(Blocks.SEA_LANTERN)) level.removeBlock(lamp, false);
        }
        BlockPos oldExit = BranchChunkGenerator.LEGACY_RETURN;
        if (level.getBlockState(oldExit).getBlock() instanceof BranchGateBlock)
            level.removeBlock(oldExit, false);
        // Marking the entry makes onTick skip this cleanup from now on.
        save.finishLandingCleanup(entry);
    }

    private static void completeEntry(ServerPlayer player, Pending pending) {
        long now = pending.source().getGameTime();
        // The attempt ends if the player died, became a spectator, changed level, moved more than
        // 10 blocks from the gate's centre, or ran out of time; only the timeout shows a message.
        if (!player.isAlive() || player.isSpectator() || player.serverLevel() != pending.source()
                || player.distanceToSqr(Vec3.atCenterOf(pending.gate())) > 100.0
                || now >= pending.expires()) {
            ENTERING.remove(player);
            if (now >= pending.expires())
                player.displayClientMessage(Component.translatable("branch.velnelia.unavailable"), true);
            return;
        }
        ServerLevel level = player.getServer().getLevel(pending.entry().key());
        // A branch level that is not available yet keeps the entry queued, so it is retried until
        // the expiry cancels it.
        if (level == null) return;
        BlockPos landing = level.getSharedSpawnPos();
        GridDepthRooms.warm(level, landing);
        // The landing is warmed every tick, and the entry waits here until its area is loaded.
        if (!GridDepthRooms.loaded(level, landing, 6, 6)) return;

        Vec3 place = safeLanding(level, player, landing);
        ENTERING.remove(player); // one bounded attempt, never repeated load spam
        if (place == null) {
            player.displayClientMessage(Component.translatable("branch.velnelia.unavailable"), true);
            return;
        }
        GridPortalTravel.leave(player);
        GridGravity.clearFlip(player);
        // Yaw 180 and pitch 0 set the arrival facing; motion, fall distance, sound and message are
        // applied only if the transfer succeeded.
        if (GridLimits.transfer(player, level, place, 180f, 0f)) {
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0f;
            level.playSound(null, player.blockPosition(),
                    ChronoSounds.TEMPORAL_RELEASE.get(), SoundSource.PLAYERS, 0.8f, 0.8f);
            BranchRecipe recipe = pending.entry().recipe();
            player.displayClientMessage(Component.translatable("branch.velnelia.arrival",
                    Component.translatable(recipe.titleKey())), true);
        }
    }

    /**
     * Returns the bottom centre of the first nearby block where the entity's standing box fits on
     * a sturdy top face with no fluid at feet or head level, or null when none qualifies.
     */
    private static Vec3 safeLanding(ServerLevel level, Entity entity, BlockPos center) {
        // withinManhattan visits positions nearest the centre first, within 5 blocks on x and z
        // and 4 on y, so the closest good spot wins.
        for (BlockPos pos : BlockPos.withinManhattan(center, 5, 4, 5)) {
            if (!level.hasChunkAt(pos)) continue;
            Vec3 place = Vec3.atBottomCenterOf(pos);
            if (level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    && level.noCollision(entity, entity.getDimensions(Pose.STANDING).makeBoundingBox(place))
                    && level.getFluidState(pos).isEmpty() && level.getFluidState(pos.above()).isEmpty())
                return place;
        }
        return null;
    }

    public static boolean recall(ServerPlayer player) {
        if (!BranchSave.branchKey(player.level().dimension())) return false;
        BranchSave.Entry entry = BranchSave.of(player.getServer()).get(player.level().dimension());
        ServerLevel grid = player.getServer().getLevel(GridSpace.DIMENSION);
        if (entry == null || grid == null) return false;

        GridDepthRooms.warm(grid, entry.gate());
        // Load every chunk within eight blocks of the gate before searching for a landing.
        int radius = 8;
        // Chunk bounds come from block bounds shifted by 4; for a gate at x 100 that is (92>>4)=5
        // through (108>>4)=6, and for x -3 it is -1 through 0, since the shift rounds negatives
        // down.
        for (int cx = (entry.gate().getX() - radius) >> 4; cx <= (entry.gate().getX() + radius) >> 4; cx++)
            for (int cz = (entry.gate().getZ() - radius) >> 4; cz <= (entry.gate().getZ() + radius) >> 4; cz++)
                grid.getChunk(cx, cz);

        BlockPos node = entry.gate();
        int floor = -7;
        // Candidates form a 7 by 3 patch two blocks along +z from the node, seven to five blocks
        // below it, tried from the lowest row up and from x -3 to 3.
        for (int height = 0; height <= 2; height++) for (int x = -3; x <= 3; x++) {
            BlockPos pos = node.offset(x, floor + height, 2);
            Vec3 place = Vec3.atBottomCenterOf(pos);
            // The transfer is part of the test, so a refused transfer moves on to the next
            // candidate rather than ending the search.
            if (grid.getBlockState(pos.below()).isFaceSturdy(grid, pos.below(), Direction.UP)
                    && grid.noCollision(player, player.getDimensions(Pose.STANDING).makeBoundingBox(place))
                    && GridLimits.transfer(player, grid, place, 180f, 0f)) {
                settleReturn(player, node);
                return true;
            }
        }

        // Fallback when no spot by the gate works: a floor landing in the root node's layout,
        // after that node is loaded.
        GridTravel.loadNode(grid, entry.root());
        Vec3 place = GridTravel.floorLanding(player, grid, entry.root(), GridSpace.layout(entry.root()));
        if (place != null && GridLimits.transfer(player, grid, place, 180f, 0f)) {
            settleReturn(player, entry.root());
            return true;
        }
        return false;
    }

    /**
     * Common finish after a return: sync the position, clear momentum and falling, and record the
     * node so Grid travel and gravity treat the player as arriving at it.
     */
    private static void settleReturn(ServerPlayer player, BlockPos node) {
        player.connection.resetPosition();
        player.setDeltaMovement(Vec3.ZERO);
        // Marking the player hurt makes the server push the zeroed velocity to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
        GridTravel.remember(player, node);
        GridTravel.clearTransit(player);
        GridGravity.portalFace(player, node, Direction.DOWN);
        GridGravity.snapCamera(player);
    }

    /** Respawns echoes that are due, then spawns at most one missing echo per call. */
    public static void tickEchoes(ServerLevel level, BranchSave save, BranchSave.Entry entry) {
        respawnEchoes(level, save, entry);
        // All players on the server are considered, not only those inside this branch.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (entry.hasEcho(player.getUUID())) continue;
            spawnEcho(save, entry, level, player);
            // Spawning stops after the first player without an echo, even if spawnEcho gave up, so
            // one player's missing chunks hold up the rest until a later call.
            return;
        }
    }

    private static void spawnEcho(BranchSave save, BranchSave.Entry entry, ServerLevel level, ServerPlayer player) {
        // The echo's camp is placed relative to the branch spawn, not the player.
        BlockPos arrival = level.getSharedSpawnPos();
        if (!(level.getChunkSource().getGenerator() instanceof BranchChunkGenerator generator)) return;
        // The camp position depends on the branch spawn and on how many echoes the branch already
        // has; without a natural landing the spawn itself is used.
        BlockPos camp = generator.naturalLanding(
                BranchDoubleEntity.camp(arrival, entry.echoCount()));
        if (camp == null) camp = arrival;
        // If the camp's blocks or entities are not loaded yet, it is only warmed, and the next
        // call tries again.
        if (!GridDepthRooms.loaded(level, camp, 5, 5)
                || !level.areEntitiesLoaded(ChunkPos.asLong(camp))) {
            GridDepthRooms.warm(level, camp);
            return;
        }
        UUID id = echoId(entry, player.getUUID());
        // An echo already in the world under this id is recorded as spawned rather than
        // duplicated.
        if (level.getEntity(id) instanceof BranchDoubleEntity) {
            save.spawned(entry, player.getUUID());
            return;
        }

        BranchDoubleEntity clone = ChronoEntityTypeRegistry.BRANCH_DOUBLE.get().create(level);
        if (clone == null) return;
        // The echo's random seed is the recipe seed XOR the low bits of the owner's UUID, so it is
        // the same every time for a given branch and player.
        long random = entry.recipe().seed() ^ player.getUUID().getLeastSignificantBits();
        clone.setUUID(id);
        Vec3 pos = safeLanding(level, clone, camp);
        // If the camp has no safe spot, the branch spawn is tried and the camp moves to wherever
        // the echo lands.
        if (pos == null) {
            GridDepthRooms.warm(level, arrival);
            pos = safeLanding(level, clone, arrival);
            if (pos == null) return;
            camp = BlockPos.containing(pos);
        }
        clone.setPos(pos);
        clone.initialize(player, camp, random);
        // Record the echo only once the entity was actually added to the world.
        if (level.addFreshEntity(clone)) save.spawned(entry, player.getUUID());
    }

    /**
     * A name-based UUID built from the branch dimension's id, a slash and the owner's UUID, so the
     * same owner in the same branch always maps to the same entity id.
     */
    private static UUID echoId(BranchSave.Entry entry, UUID owner) {
        return UUID.nameUUIDFromBytes((entry.key().location() + "/" + owner).getBytes(StandardCharsets.UTF_8));
    }

    private static void respawnEchoes(ServerLevel level, BranchSave save, BranchSave.Entry entry) {
        for (BranchSave.EchoRespawn pending : entry.respawns()) {
            if (level.getGameTime() < pending.due()) continue;
            BlockPos home = pending.home();
            // A respawn whose home chunk has no loaded entities is skipped after warming, and it
            // stays pending for a later call.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(home))) {
                GridDepthRooms.warm(level, home);
                continue;
            }
            UUID id = echoId(entry, pending.owner());
            if (level.getEntity(id) instanceof BranchDoubleEntity existing) {
                // A dead echo that still exists under this id is neither recorded nor replaced on
                // this call.
                if (existing.isAlive()) save.spawned(entry, pending.owner());
                continue;
            }
            BranchDoubleEntity clone = ChronoEntityTypeRegistry.BRANCH_DOUBLE.get().create(level);
            if (clone == null) continue;
            Vec3 pos = safeLanding(level, clone, home);
            if (pos == null) {
                BlockPos arrival = level.getSharedSpawnPos();
                GridDepthRooms.warm(level, arrival);
                // The branch spawn serves as a fallback landing only once its entities are loaded.
                if (!level.areEntitiesLoaded(ChunkPos.asLong(arrival))) continue;
                pos = safeLanding(level, clone, arrival);
            }
            if (pos == null) continue;

            CompoundTag data = pending.data().copy();
            // The saved data is copied, and its effects, death and hurt timers and burning are
            // dropped so the echo does not return in the state it died in.
            data.remove("active_effects");
            data.remove("DeathTime");
            data.remove("HurtTime");
            data.remove("Fire");
            clone.load(data);
            clone.prepareRespawn();
            // The id is set after load so the deterministic id always wins over whatever the saved
            // data held.
            clone.setUUID(id);
            clone.setPose(Pose.STANDING);
            clone.setHealth(clone.getMaxHealth());
            clone.setPos(pos);
            clone.setDeltaMovement(Vec3.ZERO);
            clone.resetFallDistance();
            if (level.addFreshEntity(clone)) save.spawned(entry, pending.owner());
        }
    }

    /** Beyond 27 blocks from the origin, each 24-block cell may carry one of the
     *  recipe's anomalies, applied around the player. */
    private static void applyAnomalies(ServerLevel level, ServerPlayer player, BranchSave.Entry entry) {
        int x = player.getBlockX(), z = player.getBlockZ();
        // Players within 27 blocks of the origin on both axes are never affected.
        if (Math.max(Math.abs(x), Math.abs(z)) < 27) return;
        BranchRecipe recipe = entry.recipe();
        // Cells are 24 blocks wide with floored division, so x 30 is cell 1 and x -30 is cell -2.
        long place = recipe.hash(Math.floorDiv(x, 24), 17, Math.floorDiv(z, 24));
        // Only cells whose hash has its low two bits at 0 or 1 carry an anomaly; the remaining
        // bits choose which one.
        if ((place & 3L) > 1L) return; // roughly every second cell
        BranchRecipe.Anomaly anomaly = recipe.anomalies().get(Math.floorMod(place >>> 2, recipe.anomalies().size()));
        Vec3 p = player.position();
        switch (anomaly) {
            // The 28-tick effects are renewed every 10 ticks, so they hold steadily while the
            // player stays in the cell.
            case STASIS -> player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 28, 0, true, true));
            case TACHYON -> player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 28, 0, true, true));
            case STILL_RAIN -> level.sendParticles(new DustParticleOptions(recipe.past()
                            ? new Vector3f(0.98f, 0.70f, 0.27f) : new Vector3f(0.45f, 0.84f, 1f), 0.85f),
                    p.x, p.y + 2.7, p.z, 10, 3.8, 1.7, 3.8, 0.0);
            case UPDRAFT -> {
                // The lift sets the upward speed to 0.48 only when the player is not sneaking, not
                // gliding and not already rising at 0.22 or more, and it clears fall damage.
                if (!player.isShiftKeyDown() && player.getDeltaMovement().y < 0.22 && !player.isFallFlying()) {
                    Vec3 move = player.getDeltaMovement();
                    player.setDeltaMovement(move.x, 0.48, move.z);
                    player.hurtMarked = true;
                    player.fallDistance = 0f;
                }
                level.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 7, 1.7, 1.0, 1.7, 0.04);
            }
            case FAST_GROWTH -> {
                // Eight random positions in an 11 by 3 by 11 box around the player each get one
                // random tick, but only if they hold a crop that ticks randomly.
                for (int i = 0; i < 8; i++) {
                    BlockPos plant = player.blockPosition().offset(
                            level.random.nextInt(-5, 6), level.random.nextInt(-1, 2), level.random.nextInt(-5, 6));
                    if (!level.hasChunkAt(plant)) continue;
                    BlockState state = level.getBlockState(plant);
                    if (state.getBlock() instanceof CropBlock && state.isRandomlyTicking())
                        state.randomTick(level, plant, level.random);
                }
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.x, p.y, p.z, 4, 2.0, 1.0, 2.0, 0.0);
            }
            case TIDAL_WINDS -> {
                // A slow drift that only pushes airborne players who are not already fast.
                if (!player.onGround() && !player.isShiftKeyDown()
                        && player.getDeltaMovement().horizontalDistance() < 0.7) {
                    // The push swings between ±0.10 on x over roughly 628 ticks, with half as much
                    // the opposite way on z; near game time 157 the sine is about 1, giving +0.10
                    // on x and -0.05 on z.
                    double phase = Math.sin(level.getGameTime() / 100.0) * 0.10;
                    player.setDeltaMovement(player.getDeltaMovement().add(phase, 0.0, -phase * 0.5));
                    player.hurtMarked = true;
                }
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y + 0.6, p.z, 4, 2.0, 0.8, 2.0, 0.035);
            }
        }
    }
}
