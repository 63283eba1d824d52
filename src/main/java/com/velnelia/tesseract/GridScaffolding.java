/*
 * Makes blocks that players place in the grid dimension temporary. Blocks placed outside a room's
 * layout are recorded with a due game time. A server tick handler then removes those whose time
 * has come, but only if the same block type still stands there. The records live in the level's
 * saved data, so pending removals survive restarts. register must run once to hook both listeners,
 * and they reach the same instance through data.
 */
package com.velnelia.tesseract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class GridScaffolding extends SavedData {
    private static final String ID = "velnelia_grid_scaffolding";
    /**
     * Creates empty data when the level has none yet, and otherwise rebuilds it from NBT through
     * load.
     */
    private static final SavedData.Factory<GridScaffolding> FACTORY = new SavedData.Factory<>(
            GridScaffolding::new, GridScaffolding::load);

    /**
     * The due value is an absolute game time, not a delay.
     */
    private record Temporary(ResourceLocation block, long due) {
    }

    /**
     * Keyed by position, so placing again at the same position replaces the earlier record and its
     * due time.
     */
    private final Map<BlockPos, Temporary> placed = new HashMap<>();

    static void register(IEventBus bus) {
        // Lowest priority makes this run after other listeners have had their chance to handle the
        // placement.
        bus.addListener(EventPriority.LOWEST, BlockEvent.EntityPlaceEvent.class, GridScaffolding::onPlace);
        bus.addListener(ServerTickEvent.Post.class, event -> {
            // Only the grid level is processed, and nothing happens while it is not loaded.
            ServerLevel level = event.getServer().getLevel(GridSpace.DIMENSION);
            if (level != null) data(level).expire(level);
        });
    }

    private static GridScaffolding data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof Player) || !(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(GridSpace.DIMENSION)) return;
        // Multi-block placements record each of their parts separately.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot block : multi.getReplacedBlockSnapshots()) {
                mark(level, block.getPos(), block.getCurrentState());
            }
        } else {
            mark(level, event.getPos(), event.getPlacedBlock());
        }
    }

    private static void mark(ServerLevel level, BlockPos pos, BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Blocks in the velnelia namespace are never scheduled.
        if (id.getNamespace().equals("velnelia")) return;
        BlockPos center = GridSpace.center(pos);
        // Placements inside the layout of a valid-tier room stay permanently. Only blocks in the
        // surrounding space expire.
        if (GridSpace.validTier(center.getY())
                && GridSpace.layout(center).contains(Vec3.atLowerCornerOf(pos.subtract(center)))) return;
        GridScaffolding data = data(level);
        // The due time falls 60 to 140 ticks ahead, because nextInt(81) yields 0 to 80.
        data.placed.put(pos.immutable(), new Temporary(
                id, level.getGameTime() + 60L + level.random.nextInt(81)));
        data.setDirty();
    }

    private void expire(ServerLevel level) {
        Iterator<Map.Entry<BlockPos, Temporary>> entries = placed.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<BlockPos, Temporary> entry = entries.next();
            BlockPos pos = entry.getKey();
            Temporary block = entry.getValue();
            // Because mark never stores velnelia blocks, such records can only come from loaded
            // data, and they are dropped without touching the world.
            if (block.block().getNamespace().equals("velnelia")) {
                entries.remove();
                setDirty();
                continue;
            }
            // Records wait while they are not yet due or their chunk is unloaded, so removal never
            // forces a chunk to load.
            if (block.due() > level.getGameTime() || !level.hasChunkAt(pos)) continue;
            entries.remove();
            setDirty();
            // The record is gone either way. The block is destroyed without drops only if its type
            // still matches the recorded one.
            if (BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())
                    .equals(block.block())) level.destroyBlock(pos, false);
        }
    }

    private static GridScaffolding load(CompoundTag tag, HolderLookup.Provider registries) {
        GridScaffolding data = new GridScaffolding();
        // TAG_COMPOUND selects compound tags, matching what save writes.
        for (Tag entry : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            // Entries with an unparsable id are skipped instead of failing the load.
            ResourceLocation id = ResourceLocation.tryParse(block.getString("Id"));
            if (id != null) {
                data.placed.put(BlockPos.of(block.getLong("Pos")),
                        new Temporary(id, block.getLong("Due")));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag blocks = new ListTag();
        placed.forEach((pos, value) -> {
            CompoundTag item = new CompoundTag();
            item.putLong("Pos", pos.asLong());
            item.putString("Id", value.block().toString());
            item.putLong("Due", value.due());
            blocks.add(item);
        });
        tag.put("Blocks", blocks);
        return tag;
    }
}
