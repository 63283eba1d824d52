/*
 * Stand-in for Minecraft 1.21.1's FlatLevelSource, holding only what the mod calls.
 */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** Stacks the settings' layers from the bottom of the world up, the same in every column. */
public class FlatLevelSource extends ChunkGenerator {
    public static final MapCodec<FlatLevelSource> CODEC =
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings").xmap(FlatLevelSource::new, FlatLevelSource::settings);
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new FixedBiomeSource(settings.getBiome()));
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        List<BlockState> layers = settings.getLayers();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < Math.min(layers.size(), chunk.getHeight()); i++) {
            BlockState state = layers.get(i);
            if (state.isAir()) continue;
            int y = chunk.getMinBuildHeight() + i;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Unlike Minecraft's flat generator, no heightmaps are updated as the layers
                    // are placed.
                    chunk.setBlockState(pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), state, false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        List<BlockState> layers = settings.getLayers();
        for (int i = Math.min(layers.size(), level.getHeight()) - 1; i >= 0; i--) {
            if (type.isOpaque().test(layers.get(i))) return level.getMinBuildHeight() + i + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] column = new BlockState[level.getHeight()];
        List<BlockState> layers = settings.getLayers();
        for (int i = 0; i < column.length; i++) column[i] = i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
