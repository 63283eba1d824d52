/*
 * Stand-in for Minecraft 1.21.1's ChunkAccess, holding only what the mod calls.
 */
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected boolean unsaved;
    /** One biome per 4x4x4 cell, indexed by (y cell from the bottom, z, x); null until filled. */
    private Holder<Biome>[] biomes;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(pos.getY())].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Returns the replaced state, or null when nothing changed. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    /** The highest y in the column (local x, z) whose state the heightmap type counts, or min - 1. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            // Scans the column on each call; Minecraft reads a stored heightmap that block writes
            // keep current.
            if (type.isOpaque().test(getBlockState(pos.set(chunkPos.getMinBlockX() + (x & 15), y, chunkPos.getMinBlockZ() + (z & 15))))) return y;
        }
        return getMinBuildHeight() - 1;
    }

    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        int cellsY = getHeight() >> 2, minQuartY = getMinBuildHeight() >> 2;
        biomes = new Holder[cellsY * 16];
        for (int y = 0; y < cellsY; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++)
                    biomes[(y << 4) | (z << 2) | x] = source.getNoiseBiome((chunkPos.x << 2) + x, minQuartY + y, (chunkPos.z << 2) + z, sampler);
    }

    /** The biome of the cell at quart coordinates (block >> 2), or null before biomes are filled. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        if (biomes == null) return null;
        int cell = Math.clamp(y - (getMinBuildHeight() >> 2), 0, (getHeight() >> 2) - 1);
        return biomes[(cell << 4) | ((z & 3) << 2) | (x & 3)];
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
