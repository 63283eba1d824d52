/*
 * Stand-in for Minecraft 1.21.1's LevelChunk, holding only what the mod calls.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    /** False while the generator fills the chunk: writes then skip block callbacks, as on a proto-chunk. */
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Ends generation: from now on writes run block callbacks; generated block entities get onLoad. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        if (loaded) blockEntities.values().forEach(BlockEntity::onLoad);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunkSection section = sections[getSectionIndex(pos.getY())];
        BlockState old = section.setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) return null;
        // Heightmaps and lighting are not updated here, unlike Minecraft's chunk on each change.
        unsaved = true;
        if (!loaded) return old;
        Block block = state.getBlock();
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, isMoving);
        } else if (!old.is(block) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!section.getBlockState(pos.getX(), pos.getY(), pos.getZ()).is(block)) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, isMoving);
        // No ticker is registered for the block entity, unlike in Minecraft.
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(pos, EntityCreationType.CHECK);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) block).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    /** IMMEDIATE makes the block entity of a state that should have one when it is missing. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null && blockEntity.isRemoved()) {
            blockEntities.remove(pos);
            blockEntity = null;
        }
        if (blockEntity == null && creationType == EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            }
        }
        return blockEntity;
    }

    /** Only a position whose state has a block entity takes one. */
    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        // The given position is stored as is; Minecraft stores an immutable copy.
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        unsaved = true;
        if (loaded && old != blockEntity) blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.setRemoved();
            unsaved = true;
        }
    }

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }
}
