/*
 * Stand-in for Minecraft 1.21.1's ServerLevel, holding only what the mod calls.
 */
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A server dimension: generates chunks with its stem's generator, keeps saved data in the world's
 * storage, and on tick advances its clock (when it owns one), runs its due block ticks and ticks its
 * entities.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final double[] MOON_BRIGHTNESS = {1.0, 0.75, 0.5, 0.25, 0.0, 0.25, 0.5, 0.75};
    private final MinecraftServer server;
    private final PrimaryLevelData levelData;
    private final boolean tickTime;
    private final ChunkProgressListener progressListener;
    private final ServerChunkCache chunkSource;
    private final RandomState randomState;
    private final StructureManager structureManager;
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();

    /**
     * levelData may be shared between levels; only those built with tickTime advance its clock. The
     * executor, debug flag, biome zoom seed, custom spawners and random sequences are not used.
     */
    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage,
                       PrimaryLevelData levelData, ResourceKey<Level> dimension, LevelStem stem,
                       ChunkProgressListener progressListener, boolean isDebug, long biomeZoomSeed,
                       List<?> customSpawners, boolean tickTime, Object randomSequences) {
        super(dimension, server.registryAccess(), stem.type(), false);
        this.server = server;
        this.levelData = levelData;
        this.tickTime = tickTime;
        this.progressListener = progressListener;
        this.randomState = new RandomState(getSeed());
        this.structureManager = new StructureManager(this);
        this.chunkSource = new ServerChunkCache(this, stem.generator());
        stem.generator().createState(server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), randomState, getSeed());
        this.dataStorage = new DimensionDataStorage(storage.savedData(dimension), server.registryAccess());
    }

    @Override
    protected void fillChunk(LevelChunk chunk) {
        chunkSource.getGenerator().createBiomes(randomState, Blender.empty(), structureManager, chunk).join();
        chunkSource.getGenerator().fillFromNoise(Blender.empty(), randomState, structureManager, chunk).join();
        progressListener.onStatusChange(chunk.getPos(), ChunkStatus.FULL);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        return levelData.worldGenOptions().seed();
    }

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    @Override
    public long getDayTime() {
        return levelData.getDayTime();
    }

    public BlockPos getSharedSpawnPos() {
        return levelData.getSpawnPos();
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        levelData.setSpawn(pos, angle);
    }

    public float getSharedSpawnAngle() {
        return levelData.getSpawnAngle();
    }

    @Override
    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    /** No chunk inhabited time is kept; moon brightness follows the day count. */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, (float) MOON_BRIGHTNESS[(int) (getDayTime() / 24000L % 8L + 8L) % 8]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) entities.values().stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).toList();
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved() && entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            T cast = entity.isRemoved() ? null : test.tryCast(entity);
            if (cast != null && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    /** Adds a player the way a login or respawn does. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Adds an entity arriving from another level. */
    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    /** Removes the player (marked with reason) at once and posts EntityLeaveLevelEvent. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        if (entities.remove(player.getId(), player)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, this));
    }

    /**
     * A chunk is loaded once read, or while it has a load level of 33 or less: tickets give
     * 33 - distance at their chunk, forced chunks 31, players view distance - 1 around them (so they
     * load view distance + 1 chunks), each step away adding one. Chunks never unload.
     */
    @Override
    public boolean hasChunk(int x, int z) {
        return super.hasChunk(x, z) && (chunks.containsKey(ChunkPos.asLong(x, z)) || loadLevel(x, z) <= 33);
    }

    /** Entities tick where the load level is 31 or less. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return loadLevel(pos.getX() >> 4, pos.getZ() >> 4) <= 31;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        ChunkPos pos = new ChunkPos(chunkPos);
        return hasChunk(pos.x, pos.z);
    }

    private int loadLevel(int x, int z) {
        int level = chunkSource.ticketLevel(x, z);
        for (long forced : forcedChunks) {
            level = Math.min(level, 31 + Math.max(Math.abs(ChunkPos.getX(forced) - x), Math.abs(ChunkPos.getZ(forced) - z)));
        }
        int playerLevel = 32 - server.getPlayerList().getViewDistance();
        for (ServerPlayer player : players()) {
            ChunkPos at = player.chunkPosition();
            level = Math.min(level, playerLevel + Math.max(Math.abs(at.x - x), Math.abs(at.z - z)));
        }
        return level;
    }

    public LongSet getForcedChunks() {
        return forcedChunks;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        return forced ? forcedChunks.add(ChunkPos.asLong(x, z)) : forcedChunks.remove(ChunkPos.asLong(x, z));
    }

    /** Counts the players within 32 blocks; nothing is drawn. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int players = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, particle, false, x, y, z, count, dx, dy, dz, speed)) players++;
        }
        return players;
    }

    /** Whether the player is close enough to see them (32 blocks, 512 when longDistance); nothing is drawn. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y,
                                                             double z, int count, double dx, double dy, double dz, double speed) {
        double range = longDistance ? 512.0 : 32.0;
        return player.level() == this && player.distanceToSqr(x, y, z) < range * range;
    }

    /** Entity events go to clients; the stand-in has none. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /** Writes dirty saved data into the world storage unless skipSave; chunks stay in memory only. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (!skipSave) dataStorage.save();
    }

    /**
     * Advances the clock (when this level owns it), runs the due scheduled block ticks (a block
     * still in place ticks), then ticks every entity: old position kept,
     * tickCount raised, tick() between EntityTickEvent Pre/Post (players, as every entity, also
     * inside PlayerTickEvent; a cancelled EntityTickEvent.Pre skips the entity). Removed entities leave afterwards.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (tickTime) {
            levelData.setGameTime(levelData.getGameTime() + 1L);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) levelData.setDayTime(levelData.getDayTime() + 1L);
        }
        getBlockTicks().tick(getGameTime(), (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        });
        chunkSource.tick();
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isRemoved() || entity.level() != this) continue;
            entity.setOldPosAndRot();
            entity.tickCount++;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                player.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            } else {
                entity.tick();
            }
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        List<Entity> removed = entities.values().stream().filter(Entity::isRemoved).toList();
        for (Entity entity : removed) {
            entities.remove(entity.getId());
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }
}
