/*
 * Rebuilds blocks broken in the grid dimension. Break and explosion listeners call `mark`, which
 * records a due game tick for a position when the destroyed block matches `template`, the state
 * that belongs there. Every server tick, `restore` walks the records, showing particles at pending
 * glass and placing the template block once it is due. The records live in `SavedData` in the grid
 * level's storage, so pending repairs survive restarts through `save` and `load`. Creeper
 * explosions also leave grid glass intact in every level.
 */
package com.velnelia.tesseract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class GridRepair extends SavedData {
    private static final String ID = "velnelia_grid_repairs";
    private static final SavedData.Factory<GridRepair> FACTORY =
        new SavedData.Factory<>(GridRepair::new, GridRepair::load);
    /**
     * Maps each position to the game tick at which it becomes due for repair.
     */
    private final Map<BlockPos, Long> repairs = new HashMap<>();

    static void register(IEventBus bus) {
        // Lowest priority, so a break that another listener cancels before this one runs is not
        // recorded.
        bus.addListener(EventPriority.LOWEST, BlockEvent.BreakEvent.class, event -> {
            if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(GridSpace.DIMENSION)) {
                mark(level, event.getPos(), event.getState());
            }
        });
        bus.addListener(EventPriority.LOWEST, ExplosionEvent.Detonate.class, event -> {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            if (event.getExplosion().getDirectSourceEntity() instanceof Creeper) {
                // This filter runs before the dimension check, so creepers spare grid glass in any
                // level, not only the grid.
                event.getAffectedBlocks().removeIf(pos -> level.getBlockState(pos)
                    .is(GridBlocks.GLASS.get()));
            }
            if (!level.dimension().equals(GridSpace.DIMENSION)) return;
            for (BlockPos pos : event.getAffectedBlocks()) {
                // Each block is read before it is destroyed, so `mark` can compare it with the
                // template.
                mark(level, pos, level.getBlockState(pos));
            }
        });
        bus.addListener(ServerTickEvent.Post.class, event -> {
            ServerLevel level = event.getServer().getLevel(GridSpace.DIMENSION);
            // The level is null when the grid dimension is not loaded, and then nothing is
            // restored.
            if (level != null) data(level).restore(level);
        });
    }

    private static void mark(ServerLevel level, BlockPos pos, BlockState destroyed) {
        BlockState original = template(level, pos);
        // Positions whose template is air, or whose destroyed block differs from the template, are
        // not recorded, so player-placed blocks do not come back.
        if (original.isAir() || !destroyed.is(original.getBlock())) return;
        GridRepair data = data(level);
        // The due tick is 200 to 300 ticks ahead. Breaking the same spot again replaces the
        // earlier due tick.
        data.repairs.put(pos.immutable(), level.getGameTime() + 200L + level.random.nextInt(101));
        data.setDirty();
    }

    // The block state that originally belongs at this position, or air if it should not be restored.
    private static BlockState template(ServerLevel level, BlockPos pos) {
        BlockPos node = GridSpace.center(pos);
        boolean reserved = GridPortalGeometry.reserved(node);
        // Room lookup happens only for reserved columns; elsewhere `room` stays null and the
        // procedural state is used.
        GridDepthRooms.Room room = reserved ? GridDepthRooms.of(level).find(node) : null;
        if (reserved && !GridEyeRooms.arena(level, room)) {
            BlockState bridge = GridDepthRooms.of(level).bridgeTemplate(pos, node);
            if (bridge != null) return bridge;
        }
        // A depth room whose route is ready supplies its own template; otherwise
        // `GridSpace.stateAt` gives the generated block.
        BlockState state = room != null && room.route().ready
            ? GridDepthRooms.template(room, pos.subtract(node))
            : GridSpace.stateAt(pos.getX(), pos.getY(), pos.getZ());
        // Inside an eye arena, everything within radius 2 of the node is left as air.
        if (GridEyeRooms.arena(level, room)
                && GridSpace.radius(Vec3.atLowerCornerOf(pos.subtract(node))) <= 2.0) {
            return Blocks.AIR.defaultBlockState();
        }
        // Core frames of eye-room candidates come back as fixed and not reversed, whatever state
        // they were generated with.
        if (!reserved && state.is(GridBlocks.FRAME.get()) && GridEyeRooms.candidate(level, node)
                && GridSpace.isCoreFrame(pos.subtract(node.offset(GridSpace.layout(node).core())))) {
            return state.setValue(GridFrameBlock.FIXED, true)
                .setValue(GridFrameBlock.REVERSED, false);
        }
        // Cores, caches and the orange and blue shulker boxes map to air, so they are never
        // restored.
        return state.is(GridBlocks.STASIS_CORE.get()) || state.is(GridBlocks.TACHYON_CORE.get())
            || state.is(GridBlocks.CHRONAL_CACHE.get())
            || state.is(Blocks.ORANGE_SHULKER_BOX)
            || state.is(Blocks.BLUE_SHULKER_BOX)
            ? Blocks.AIR.defaultBlockState() : state;
    }

    private void restore(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Map.Entry<BlockPos, Long>> entries = repairs.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<BlockPos, Long> entry = entries.next();
            BlockPos pos = entry.getKey();
            if (entry.getValue() > now) {
                // While a repair is pending, roughly one tick in six per position emits a fracture
                // particle. The position's packed value offsets the phase so neighbours do not all
                // fire on the same tick.
                if (Math.floorMod(now + pos.asLong(), 6L) == 0L && level.hasChunkAt(pos)) {
                    showFracture(level, pos);
                }
                continue;
            }
            // Due entries in unloaded chunks stay in the map and are retried on a later tick.
            if (!level.hasChunkAt(pos)) continue;
            BlockState original = template(level, pos), current = level.getBlockState(pos);
            if (!original.isAir() && !current.is(original.getBlock())) {
                // A block that cannot be replaced, or a living entity in the space, postpones the
                // repair by 20 ticks instead of dropping it.
                if (!current.canBeReplaced()
                        || !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) {
                    entry.setValue(now + 20L);
                    setDirty();
                    continue;
                }
                level.setBlockAndUpdate(pos, original);
            }
            // Reached when the block was placed, already matched, or the template is now air; the
            // entry is dropped through the iterator so the loop can continue.
            entries.remove();
            setDirty();
        }
    }

    private static void showFracture(ServerLevel level, BlockPos pos) {
        if (!level.isEmptyBlock(pos)) return;
        BlockPos node = GridSpace.center(pos);
        // Particles appear only at empty positions whose template is grid glass, in rooms that
        // have an interior.
        if (!GridSpace.hasInterior(node) || !template(level, pos).is(GridBlocks.GLASS.get())) return;
        Direction direction = GridTravel.fractureDirection(node, pos);
        // With a count of 0, `sendParticles` treats the offsets as one particle's motion scaled by
        // speed 1.0.
        level.sendParticles(ParticleTypes.END_ROD,
            pos.getX() + .2 + level.random.nextDouble() * .6,
            pos.getY() + .2 + level.random.nextDouble() * .6,
            pos.getZ() + .2 + level.random.nextDouble() * .6,
            0, 0.0, 0.0, direction.getStepZ() * .1, 1.0);
    }

    private static GridRepair data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    private static GridRepair load(CompoundTag tag, HolderLookup.Provider registries) {
        GridRepair state = new GridRepair();
        // Only compound entries are read.
        for (Tag entry : tag.getList("Repairs", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) entry;
            state.repairs.put(BlockPos.of(saved.getLong("Pos")), saved.getLong("Due"));
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        repairs.forEach((pos, due) -> {
            CompoundTag item = new CompoundTag();
            // Positions are stored as packed longs and read back with `BlockPos.of`.
            item.putLong("Pos", pos.asLong());
            item.putLong("Due", due);
            entries.add(item);
        });
        tag.put("Repairs", entries);
        return tag;
    }
}
