/*
 * Stand-in for Minecraft 1.21.1's Level, holding only what the mod calls.
 */
package net.minecraft.world.level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A world: chunks of block states (air until written; a new chunk is filled by fillChunk the first
 * time it is read), block entities, entities by id, and clocks.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final int WORLD_LIMIT = 30_000_000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionType;
    private final WorldBorder worldBorder = new WorldBorder();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    /** A level without a server (the client's copy) keeps its own rules and difficulty; ServerLevel reads its world data. */
    private final GameRules gameRules = new GameRules();
    protected Difficulty difficulty = Difficulty.NORMAL;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    @Override
    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType().minY();
    }

    // ---- chunks

    /** Called once for each new chunk before it counts as loaded; a server level runs its generator here. */
    protected void fillChunk(LevelChunk chunk) {
    }

    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            fillChunk(chunk);
            chunk.setLoaded(true);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        }
        return chunk;
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos);
    }

    /** Every chunk inside the world's horizontal limits is available (made on first read); ServerLevel narrows this. */
    public boolean hasChunk(int x, int z) {
        return Math.abs(x) < WORLD_LIMIT >> 4 && Math.abs(z) < WORLD_LIMIT >> 4;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Both signs use a strict limit here, so an x or z of exactly -30,000,000 is out of
        // bounds, whereas the game accepts it.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < WORLD_LIMIT && Math.abs(pos.getZ()) < WORLD_LIMIT;
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air; the game gives void air there.
        return isOutsideBuildHeight(pos) ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : getChunk(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Writes the state; true when the block changed. Flag 64 marks a piston move. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        // Only the piston bit of the flags is read, so no neighbor updates, lighting or client
        // sync follow, unlike the game's setBlock.
        return getChunk(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0) != null;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Replaces the block with its fluid (air here). The stand-in has no loot tables, so nothing drops. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        // The game returns null when a server level is read from another thread; there is no such
        // check here.
        return isOutsideBuildHeight(pos) ? null : getChunk(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) getChunk(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunk(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        // The game marks the chunk only when hasChunkAt holds; here getChunk runs regardless and
        // makes the chunk if it is new.
        getChunk(pos).setUnsaved(true);
    }

    /** Tells clients about a block change; the stand-in has no clients to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** A client-side effect (sound, particles) for players nearby; nothing is drawn in the stand-in. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        // The game's base level allows everything, and its server level also refuses
        // spawn-protected spots; here only the world border decides.
        return getWorldBorder().isWithinBounds(pos);
    }

    /** The first free y above the column's highest block that the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The game returns sea level plus one outside the horizontal limits and the minimum build
        // height for an absent chunk; this stub always reads the chunk, and makes it if needed.
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // ---- sounds and particles (nothing is played or drawn)

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- entities

    /** Adds the entity unless its UUID is taken or an EntityJoinLevelEvent listener cancels. */
    public boolean addFreshEntity(Entity entity) {
        UUID uuid = entity.getUUID();
        // The game's server level also refuses an entity that is already removed; that case is not
        // checked here.
        if (entities.values().stream().anyMatch(other -> !other.isRemoved() && other.getUUID().equals(uuid))) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public List<? extends Player> players() {
        return entities.values().stream().filter(e -> e instanceof Player && !e.isRemoved()).map(e -> (Player) e).toList();
    }

    public Player getPlayerByUUID(UUID uuid) {
        return players().stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** The closest non-spectator player within distance (any distance when negative). */
    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, p -> !p.isSpectator());
    }

    /** The closest player within distance (any distance when negative) that passes the predicate (null: any). */
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        return players().stream()
                .filter(p -> (predicate == null || predicate.test(p)) && (distance < 0 || p.distanceToSqr(x, y, z) < distance * distance))
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(x, y, z))).orElse(null);
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    // ---- collisions

    /** The collision shapes (in world coordinates) of the blocks that overlap box. */
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX - 1.0E-7); x <= Mth.floor(box.maxX + 1.0E-7); x++)
            for (int y = Mth.floor(box.minY - 1.0E-7) - 1; y <= Mth.floor(box.maxY + 1.0E-7); y++)
                for (int z = Mth.floor(box.minZ - 1.0E-7); z <= Mth.floor(box.maxZ + 1.0E-7); z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    // The game uses the entity's own collision context when one is given; the
                    // entity is ignored here.
                    VoxelShape shape = state.getCollisionShape(this, pos, CollisionContext.empty()).move(x, y, z);
                    if (shape.toAabbs().stream().anyMatch(b -> b.intersects(box))) shapes.add(shape);
                }
        return shapes;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return getBlockCollisions(entity, box).isEmpty();
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** No block shape and no collidable entity (other than the given one) overlaps box. */
    public boolean noCollision(Entity entity, AABB box) {
        // The game's version also counts the world border as a collision for a non-null entity;
        // the border is not checked here.
        return noBlockCollision(entity, box) && getEntities(entity, box, Entity::canBeCollidedWith).isEmpty();
    }

    public boolean containsAnyLiquid(AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++)
                    if (!getFluidState(pos.set(x, y, z)).isEmpty()) return true;
        return false;
    }

    /** The free spot for a box of the given size inside shape's bounds closest to pos (box centers on a 1/4 grid). */
    public Optional<Vec3> findFreePosition(Entity entity, VoxelShape shape, Vec3 pos, double sizeX, double sizeY, double sizeZ) {
        if (shape.isEmpty()) return Optional.empty();
        AABB area = shape.bounds();
        List<Vec3> candidates = new ArrayList<>();
        for (double x = area.minX + sizeX / 2; x <= area.maxX - sizeX / 2 + 1.0E-9; x += 0.25)
            for (double y = area.minY + sizeY / 2; y <= area.maxY - sizeY / 2 + 1.0E-9; y += 0.25)
                for (double z = area.minZ + sizeZ / 2; z <= area.maxZ - sizeZ / 2 + 1.0E-9; z += 0.25)
                    candidates.add(new Vec3(x, y, z));
        candidates.sort(Comparator.comparingDouble(pos::distanceToSqr));
        for (Vec3 candidate : candidates) {
            if (noCollision(entity, AABB.ofSize(candidate, sizeX, sizeY, sizeZ))) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /**
     * Blows up at x, y, z: lists blocks and entities, posts ExplosionEvent.Detonate (listeners may
     * edit both lists), then applies it. MOB blasts break blocks only under mobGriefing; NONE never.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        boolean breaks = switch (interaction) {
            case NONE -> false;
            case MOB -> EventHooks.canEntityGrief(this, source);
            case BLOCK, TNT -> true;
        };
        // The game also picks decaying destroy types from the block, mob and TNT drop-decay game
        // rules; this stub has only DESTROY and KEEP.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, breaks ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
        explosion.explode();
        // No ExplosionEvent.Start is posted first, so a listener cannot cancel a blast here as it
        // can in the game.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, explosion.getHitEntities()));
        explosion.finalizeExplosion();
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }

    @Override
    public void close() throws IOException {
        chunks.clear();
        entities.clear();
    }
}
