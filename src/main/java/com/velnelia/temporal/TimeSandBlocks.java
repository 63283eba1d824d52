/*
 * Keeps a saved, per-level set of marked block positions that behave like sand. Each tick, queued
 * marks with free space beneath are turned into falling block entities. When such an entity lands
 * on a matching block, the landing spot is marked again, so the block keeps falling. Marks are
 * grouped by chunk and persisted through a SavedData. A separate insertion-ordered pending queue
 * holds positions to check; it is refilled when a chunk loads, when a block is marked, and when
 * the block below a mark changes. Block entity data travels with the falling entity and can be
 * rebuilt into a dropped item.
 */
package com.velnelia.temporal;

import com.velnelia.mixin.TimeSandFallingBlockMixin;
import com.velnelia.tesseract.GridBossArenas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class TimeSandBlocks {
    /**
     * Keys in the falling entity's persistent data: a flag that fall created it, the registry id
     * of the carried block entity's type, and the rate sampled at the source position.
     */
    private static final String MOVING = "velnelia:sand_falling";
    private static final String BLOCK_ENTITY = "velnelia:sand_block_entity";
    private static final String RATE = "velnelia:sand_shard_rate";

    /**
     * Weak keys do not keep a level alive. The data itself lives in the level's saved-data
     * storage, so this map only caches it.
     */
    private static final Map<ServerLevel, SandData> LEVELS = new WeakHashMap<>();

    private TimeSandBlocks() {
    }

    public static void register(IEventBus events) {
        events.addListener((LevelEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                // Loading the level reads or creates the saved data up front, so later listeners
                // that only look in the cache will find it.
                data(level);
            }
        });
        events.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                LEVELS.remove(level);
            }
        });
        events.addListener((ChunkEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                long chunk = event.getChunk().getPos().toLong();
                // The re-queue is deferred to the server thread. Only marks already recorded for
                // this chunk are queued, and nothing happens if the level's data is not cached.
                level.getServer().execute(() -> {
                    SandData state = LEVELS.get(level);
                    if (state == null) {
                        return;
                    }
                    var positions = state.marks.get(chunk);
                    if (positions != null) {
                        state.pending.addAll(positions);
                    }
                });
                return;
            }
        });
        events.addListener(TimeSandBlocks::tick);
    }

    /**
     * A position can be marked only outside protected arena blocks, when it holds something other
     * than air or a moving piston, and when its destroy speed is not negative.
     */
    public static boolean canMark(BlockGetter level, BlockPos pos) {
        if (level instanceof ServerLevel server && GridBossArenas.protectedBlock(server, pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return !state.isAir()
                && !state.is(Blocks.MOVING_PISTON)
                && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * Returns true only when the position is newly added. It is queued for a fall check either
     * way, so re-marking an existing mark still triggers a check.
     */
    public static boolean mark(ServerLevel level, BlockPos pos) {
        if (!canMark(level, pos)) {
            return false;
        }
        SandData data = data(level);
        long chunk = ChunkPos.asLong(pos);
        boolean added = data.marks.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(pos.asLong());
        if (added) {
            data.setDirty();
        }
        data.pending.add(pos.asLong());
        return added;
    }

    /**
     * Takes the old and new state of a changed block. A mark is dropped only when the block type
     * changes, so a property-only change keeps it. The mark directly above is queued because its
     * support may just have gone.
     */
    public static void changed(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        SandData data = LEVELS.get(level);
        // Unlike mark, this never creates the level data, so a change in a level without marks
        // costs only a lookup.
        if (data == null || data.marks.isEmpty()) {
            return;
        }
        if (!before.is(after.getBlock())) {
            long chunk = ChunkPos.asLong(pos);
            var marks = data.marks.get(chunk);
            if (marks != null && marks.remove(pos.asLong())) {
                if (marks.isEmpty()) {
                    data.marks.remove(chunk);
                }
                data.pending.remove(pos.asLong());
                data.setDirty();
            }
        }

        BlockPos above = pos.above();
        var aboveMarks = data.marks.get(ChunkPos.asLong(above));
        if (aboveMarks != null && aboveMarks.contains(above.asLong())) {
            data.pending.add(above.asLong());
        }
    }

    /**
     * Reads the saved data once per level and caches it. Cache and storage hold the same instance,
     * so setDirty on it schedules a save.
     */
    private static SandData data(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, key -> key.getDataStorage().computeIfAbsent(
                SandData.FACTORY, "velnelia_time_sand"));
    }

    /**
     * Processes queued positions oldest first. It does nothing while the level's tick rate manager
     * reports that it is not running normally.
     */
    private static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) {
            return;
        }
        SandData data = LEVELS.get(level);
        if (data == null || data.pending.isEmpty()) {
            return;
        }

        // The budget is fixed at the start of the tick, so with 300 queued positions, 256 are
        // handled now and 44 wait for the next tick.
        int budget = Math.min(256, data.pending.size());
        for (int i = 0; i < budget && !data.pending.isEmpty(); i++) {
            BlockPos pos = BlockPos.of(data.pending.removeFirst());
            var marks = data.marks.get(ChunkPos.asLong(pos));
            // Stale entries and positions in unloaded chunks leave the queue without being
            // re-added. An unloaded one is queued again by the chunk load listener.
            if (marks == null || !marks.contains(pos.asLong()) || !level.hasChunkAt(pos)) {
                continue;
            }
            // A mark whose block can no longer be marked, such as one turned to air, is removed
            // for good.
            if (!canMark(level, pos)) {
                marks.remove(pos.asLong());
                if (marks.isEmpty()) {
                    data.marks.remove(ChunkPos.asLong(pos));
                }
                data.setDirty();
                continue;
            }
            // Only a block with free space below starts to fall. A supported block stays marked
            // and is checked again only when it is queued anew.
            if (pos.getY() >= level.getMinBuildHeight() && FallingBlock.isFree(level.getBlockState(pos.below()))) {
                fall(level, pos, level.getBlockState(pos));
            }
        }
    }

    /**
     * Spawns the falling entity before clearing the block, so a failed spawn leaves the world
     * untouched. If clearing fails, the entity is discarded and the block entity is put back.
     */
    private static void fall(ServerLevel level, BlockPos pos, BlockState block) {
        BlockEntity tile = level.getBlockEntity(pos);
        // Waterlogging is stripped from the moving copy, while the spot it leaves keeps its fluid:
        // a waterlogged block leaves water behind and any other block leaves air.
        BlockState fallingState = block.hasProperty(BlockStateProperties.WATERLOGGED)
                ? block.setValue(BlockStateProperties.WATERLOGGED, false)
                : block;
        FallingBlockEntity entity = TimeSandFallingBlockMixin.Factory.velnelia$create(
                level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, fallingState);
        CompoundTag metadata = entity.getPersistentData();
        metadata.putBoolean(MOVING, true);
        metadata.putDouble(RATE, ChronalRates.shardRate(level, pos));
        if (tile != null) {
            // The block entity is saved before it is removed. Its type id is stored beside it so
            // droppedStack can rebuild an item.
            entity.blockData = tile.saveWithoutMetadata(level.registryAccess());
            metadata.putString(BLOCK_ENTITY,
                    BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(tile.getType()).toString());
        }
        if (!level.addFreshEntity(entity)) {
            return;
        }
        if (tile != null) {
            level.removeBlockEntity(pos);
        }
        if (!level.setBlock(pos, block.getFluidState().createLegacyBlock(), Block.UPDATE_ALL)) {
            entity.discard();
            if (tile != null) {
                tile.clearRemoved();
                level.setBlockEntity(tile);
            }
        }
    }

    /**
     * Re-marks a landing only for entities created by fall, and only when the block now at the
     * position matches the entity's block.
     */
    public static void landed(ServerLevel level, BlockPos pos, FallingBlockEntity entity) {
        if (!entity.getPersistentData().getBoolean(MOVING)
                || !level.getBlockState(pos).is(entity.getBlockState().getBlock())) {
            return;
        }
        mark(level, pos);
        double rate = entity.getPersistentData().getDouble(RATE);
        // Only the two shard rates are passed on. Any other sampled rate, including 0 when
        // the key is absent, leaves ChronalRates untouched.
        if (rate == ChronalRates.SHARD_FAST || rate == ChronalRates.SHARD_SLOW) {
            ChronalRates.markBlock(level, pos, rate);
        }
    }

    /**
     * Returns an empty stack unless the entity came from fall, carries block entity data, and has
     * a type id that still resolves. The item receives a copy of that data, so the entity's own
     * tag is not shared.
     */
    public static ItemStack droppedStack(FallingBlockEntity entity, ItemLike item) {
        CompoundTag tag = entity.getPersistentData();
        if (entity.blockData == null || !tag.getBoolean(MOVING)) {
            return ItemStack.EMPTY;
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(BLOCK_ENTITY));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        ItemStack stack = new ItemStack(item);
        if (type == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        BlockItem.setBlockEntityData(stack, type, entity.blockData.copy());
        return stack;
    }

    /**
     * Only the marks are saved. The pending queue is rebuilt at runtime from chunk loads, marks
     * and changes.
     */
    private static final class SandData extends SavedData {
        private static final Factory<SandData> FACTORY = new Factory<>(SandData::new, SandData::load);

        private final Map<Long, Set<Long>> marks = new HashMap<>();
        private final LinkedHashSet<Long> pending = new LinkedHashSet<>();

        private static SandData load(CompoundTag tag, HolderLookup.Provider registry) {
            SandData data = new SandData();
            // Chunk keys are not stored; they are recomputed from each saved position, so the flat
            // array is the only saved form.
            for (long pos : tag.getLongArray("Blocks")) {
                long chunk = ChunkPos.asLong(BlockPos.of(pos));
                data.marks.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(pos);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registry) {
            tag.putLongArray("Blocks", marks.values().stream()
                    .flatMap(Set::stream)
                    .mapToLong(Long::longValue)
                    .toArray());
            return tag;
        }
    }
}
