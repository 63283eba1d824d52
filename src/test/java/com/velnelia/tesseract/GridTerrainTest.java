/*
 * G1: the grid dimension's chunks are filled by GridChunkGenerator when the level first reads them.
 */
package com.velnelia.tesseract;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class GridTerrainTest {
    private static final ServerLevel GRID = GridPlayers.GRID;

    /**
     * Reading a block here makes the level load that chunk, which runs the grid generator on its
     * first read.
     */
    private static Block at(int x, int y, int z) {
        return GRID.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    @Test
    void generatesTheHomeRoomItsBridgeAndWindow() {
        // HOME (8, 64, 8): frame edges, glass walls, a field shell round a window core, a lattice.
        assertEquals(GridBlocks.FRAME.get(), at(0, 56, 0));
        assertEquals(GridBlocks.FRAME.get(), at(16, 64, 0));
        // The centre of the ceiling panel, eight above HOME.
        assertEquals(GridBlocks.GLASS.get(), at(8, 72, 8));
        assertEquals(GridBlocks.FIELD.get(), at(10, 64, 8));
        assertEquals(GridBlocks.FRAME.get(), at(11, 67, 10), "lattice (3, 3, 2)");
        assertEquals(Blocks.AIR, at(8, 60, 14));
        // The window's block entity sits at the exact node centre.
        assertInstanceOf(FutureWindow.class, GRID.getBlockEntity(new BlockPos(8, 64, 8)));
        // The floor bridge east: a doorway in the wall, then a phased time-bridge deck.
        assertEquals(Blocks.AIR, at(16, 57, 8));
        assertEquals(GridBlocks.GLASS.get(), at(16, 57, 12));
        // x 40 lies halfway between HOME and the next node east at x 72, at floor height.
        assertTrue(GRID.getBlockState(new BlockPos(40, 56, 8)).getValue(GridBridgeBlock.PHASED));
        assertEquals(Blocks.AIR, at(40, 56, 40), "no geometry between columns");
    }

    @Test
    void nestedRoomsHoldCoresExceptAtBranchSites() {
        // Nodes at x 520 hold a tachyon core, with the window block one below it; the node at x
        // -504 holds a stasis core.
        assertEquals(GridBlocks.TACHYON_CORE.get(), at(520, 64, 8));
        assertEquals(GridBlocks.WINDOW.get(), at(520, 63, 8));
        assertEquals(GridBlocks.STASIS_CORE.get(), at(-504, 64, 8));
        assertEquals(GridBlocks.SOLID_STASIS.get(), at(-1078, 66, 8), "past layout's core shell edge");
        // The seed the level handed to createState marks branch sites, whose core is left out.
        BlockPos site = null;
        // Searches 40 columns east from x 1032, 10 heights from y -192 to 384 and 10 rows north of
        // z 8, all 64 apart. For example, i = 41 gives (1096, -128, 8). If no site is found, site
        // stays null and the next assertion fails with a NullPointerException.
        for (int i = 0; site == null && i < 4000; i++) {
            BlockPos root = new BlockPos(1032 + 64 * (i % 40), 64 * (i / 40 % 10) - 192, 8 + 64 * (i / 400));
            if (GridDepthRooms.branchSite(GRID.getSeed(), root) && GridSpace.hasInterior(root)) site = root;
        }
        // The layout still names a core for the site, but the placed block is air. That separates
        // a branch site from a room that never had a core.
        assertNotEquals(0, GridBlocks.coreKind(GridSpace.stateAt(site.getX(), site.getY(), site.getZ())));
        assertEquals(Blocks.AIR, at(site.getX(), site.getY(), site.getZ()));
    }

    @Test
    void heightQueriesAgreeWithThePlacedBlocks() {
        GridChunkGenerator generator = (GridChunkGenerator) GRID.getChunkSource().getGenerator();
        for (int x : new int[] {8, 13, 40}) {
            // For three columns at z 3, the level's surface must match the generator's answer for
            // the same column.
            int top = GRID.getHeight(Heightmap.Types.WORLD_SURFACE, x, 3);
            assertEquals(top, generator.getBaseHeight(x, 3, Heightmap.Types.WORLD_SURFACE_WG, GRID, null));
            // The 12 blocks under the surface must equal the generator's base column block for
            // block.
            for (int y = top - 12; y < top; y++)
                assertEquals(GRID.getBlockState(new BlockPos(x, y, 3)), generator.getBaseColumn(x, 3, GRID, null).getBlock(y));
        }
        // The home column (8, 8) reports a world-generation surface height of 521.
        assertEquals(521, generator.getBaseHeight(8, 8, Heightmap.Types.WORLD_SURFACE_WG, GRID, null), "top tier");
    }
}
