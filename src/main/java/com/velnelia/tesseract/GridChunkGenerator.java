/*
 * Generates a flat-level world whose blocks come entirely from a coordinate function. For each
 * column with geometry it finds the building center and layout, then fills a band from 8 below to
 * 14 above each of the 16 layer centers, from y -448 to 512 in steps of 64. getBaseHeight and
 * getBaseColumn evaluate the same function, so height and column queries agree with the placed
 * blocks. The seed captured in createState drives the private stateAt, which clears a building's
 * core block at branch sites.
 */
package com.velnelia.tesseract;

import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Generator for the Grid. Terrain is computed directly from block coordinates, one layer of buildings
 * every 64 blocks of height.
 */
public final class GridChunkGenerator extends FlatLevelSource {
    /**
     * Only the flat settings are serialised. The seed arrives later through createState.
     */
    public static final MapCodec<GridChunkGenerator> CODEC =
            FlatLevelGeneratorSettings.CODEC
                    .fieldOf("settings")
                    .xmap(GridChunkGenerator::new, FlatLevelSource::settings);

    /**
     * The seed is written in createState and read by generation calls, which may run on other
     * threads.
     */
    private volatile long worldSeed;

    public GridChunkGenerator(FlatLevelGeneratorSettings settings) {
        super(settings);
    }

    @Override
    protected MapCodec<GridChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> holderLookup, RandomState randomState, long seed) {
        worldSeed = seed;
        return super.createState(holderLookup, randomState, seed);
    }

    private BlockState stateAt(BlockPos center, BlockPos offset, GridLayout layout) {
        BlockState state = GridSpace.stateAt(center, offset, layout);
        // The core cell is cleared to air only when it holds a core kind and the seed marks this
        // building as a branch site.
        return offset.equals(layout.core()) && GridBlocks.coreKind(state) != 0
                        && GridDepthRooms.branchSite(worldSeed, center)
                ? Blocks.AIR.defaultBlockState()
                : state;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                if (!GridSpace.hasGeometry(x, z)) {
                    continue;
                }

                // The layout depends only on the column, so it is computed once and reused for
                // every layer.
                BlockPos column = GridSpace.center(pos.set(x, 0, z));
                GridLayout layout = GridSpace.layout(column);
                // Bands span 23 blocks, fewer than the 64 between layers, so bands never overlap.
                // Heights outside the build range are skipped.
                for (int centerY = GridSpace.FIRST_CENTER_Y; centerY <= GridSpace.LAST_CENTER_Y; centerY += GridSpace.PERIOD) {
                    BlockPos center = column.atY(centerY);
                    for (int dy = -8; dy <= 14; dy++) {
                        int y = centerY + dy;
                        if (chunk.isOutsideBuildHeight(y)) {
                            continue;
                        }
                        BlockPos offset = new BlockPos(x - column.getX(), dy, z - column.getZ());
                        BlockState state = stateAt(center, offset, layout);
                        if (!state.isAir()) {
                            // Air is not written.
                            chunk.setBlockState(pos.set(x, y, z), state, false);
                            if (state.is(GridBlocks.WINDOW.get())) {
                                // pos is mutable, so each window's block entity gets an immutable
                                // copy.
                                chunk.setBlockEntity(new FutureWindow(pos.immutable(), state));
                            }
                        }
                    }
                }
            }
        }

        // Heightmaps are primed only after all blocks are placed, so they see the finished
        // terrain.
        Heightmap.primeHeightmaps(
                chunk, Set.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(
            int x,
            int z,
            Heightmap.Types type,
            LevelHeightAccessor level,
            RandomState randomState) {
        if (!GridSpace.hasGeometry(x, z)) {
            return level.getMinBuildHeight();
        }
        BlockPos column = GridSpace.center(new BlockPos(x, 0, z));
        GridLayout layout = GridSpace.layout(column);
        // The scan runs from the top layer down, and from each band's top down. The first block
        // the heightmap type counts as opaque returns y + 1; one found at 14 above center 0 gives
        // 15.
        for (int centerY = GridSpace.LAST_CENTER_Y; centerY >= GridSpace.FIRST_CENTER_Y; centerY -= GridSpace.PERIOD) {
            for (int y = centerY + 14; y >= centerY - 8; y--) {
                BlockPos offset = new BlockPos(x - column.getX(), y - centerY, z - column.getZ());
                if (!level.isOutsideBuildHeight(y) && type.isOpaque().test(stateAt(column.atY(centerY), offset, layout))) {
                    return y + 1;
                }
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(
            int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int min = level.getMinBuildHeight();
        // Entries are indexed by y - min. Cells outside every band stay air.
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        if (GridSpace.hasGeometry(x, z)) {
            BlockPos center = GridSpace.center(new BlockPos(x, 0, z));
            GridLayout layout = GridSpace.layout(center);
            for (int centerY = GridSpace.FIRST_CENTER_Y; centerY <= GridSpace.LAST_CENTER_Y; centerY += GridSpace.PERIOD) {
                for (int y = centerY - 8; y <= centerY + 14; y++) {
                    BlockPos offset = new BlockPos(x - center.getX(), y - centerY, z - center.getZ());
                    if (!level.isOutsideBuildHeight(y)) {
                        // Unlike fillFromNoise, air states from the function are also written
                        // here.
                        column[y - min] = stateAt(center.atY(centerY), offset, layout);
                    }
                }
            }
        }
        return new NoiseColumn(min, column);
    }
}
