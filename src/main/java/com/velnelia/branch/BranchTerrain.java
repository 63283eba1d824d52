/*
 * Describes how a branch dimension varies across space: one to three palettes used as regions, how
 * they are laid out, and water, decoration, relief and optional landscape settings. roll derives
 * all of these deterministically from a seed, always putting the primary palette first, and region
 * maps a block column to an index into regions using either diagonal bands or a nearest-point cell
 * pattern. The codec stores enums by constant name and builds through the validating constructor.
 */
package com.velnelia.branch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

// Regional dialect for a whole dimension: adjacent zones carry their own real
// vanilla biome.
public record BranchTerrain(List<BranchRecipe.Palette> regions, Layout layout, Water water,
                            Decoration decoration, int relief, Optional<BranchLandscape> landscape) {
    /**
     * relief is limited to 0 through 3, the same range roll draws from; a missing landscape field
     * decodes as empty.
     */
    public static final Codec<BranchTerrain> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(BranchRecipe.Palette::valueOf, Enum::name)
                    .listOf().fieldOf("regions").forGetter(BranchTerrain::regions),
            Codec.STRING.xmap(Layout::valueOf, Enum::name)
                    .fieldOf("layout").forGetter(BranchTerrain::layout),
            Codec.STRING.xmap(Water::valueOf, Enum::name)
                    .fieldOf("water").forGetter(BranchTerrain::water),
            Codec.STRING.xmap(Decoration::valueOf, Enum::name)
                    .fieldOf("decoration").forGetter(BranchTerrain::decoration),
            Codec.intRange(0, 3).fieldOf("relief").forGetter(BranchTerrain::relief),
            BranchLandscape.CODEC.optionalFieldOf("landscape").forGetter(BranchTerrain::landscape)
    ).apply(instance, BranchTerrain::new));

    public enum Layout {
        PATCHES,
        REGIONS,
        BANDS
    }
    public enum Water {
        DRY(44, false),
        SHALLOW(54, true),
        FLOODED(64, true);

        final int level;
        final boolean fills;

        Water(int level, boolean fills) {
            this.level = level;
            this.fills = fills;
        }
    }
    public enum Decoration { GROVES, RUINS, CRYSTALS }

    public BranchTerrain(List<BranchRecipe.Palette> regions, Layout layout, Water water,
                         Decoration decoration, int relief, Optional<BranchLandscape> landscape) {
        // The copy is immutable, and the size check also applies to decoded data because the codec
        // builds through this constructor; an empty or four-entry list throws.
        regions = List.copyOf(regions);
        if (regions.isEmpty() || regions.size() > 3) {
            throw new IllegalArgumentException("Expected one to three regions");
        }
        this.regions = regions;
        this.layout = layout;
        this.water = water;
        this.decoration = decoration;
        this.relief = relief;
        this.landscape = landscape;
    }

    static BranchTerrain roll(long seed, BranchRecipe.Palette primary) {
        // The same seed always gives the same terrain; draws happen in a fixed order (extra
        // regions, then layout, water, decoration, relief, since Java evaluates arguments left to
        // right), so reordering them changes what every seed produces.
        RandomSource random = RandomSource.create(seed ^ 0x7be3fa01ca62bd73L);
        ArrayList<BranchRecipe.Palette> regions = new ArrayList<>(List.of(BranchRecipe.Palette.values()));
        regions.remove(primary);
        ArrayList<BranchRecipe.Palette> chosen = new ArrayList<>(List.of(primary));
        // nextInt(3) adds zero to two extra palettes, each removed from the pool so none repeats,
        // giving the one to three regions the constructor demands.
        for (int i = random.nextInt(3); i > 0; i--) {
            chosen.add(regions.remove(random.nextInt(regions.size())));
        }
        return new BranchTerrain(
                chosen,
                Layout.values()[random.nextInt(Layout.values().length)],
                Water.values()[random.nextInt(Water.values().length)],
                Decoration.values()[random.nextInt(Decoration.values().length)],
                random.nextInt(4),
                Optional.of(BranchLandscape.roll(seed))
        );
    }

    int region(long seed, int blockX, int blockZ) {
        if (regions.size() == 1) {
            return 0;
        }
        if (layout == Layout.BANDS) {
            // Diagonal stripes 112 blocks wide, shifted by z/3 and the low six seed bits; with
            // seed bits 4, x = 200, z = 30 and two regions, 200 + 10 + 4 = 214, floorDiv gives 1,
            // so index 1. blockZ / 3 truncates toward zero, unlike the floor divisions.
            return Math.floorMod(Math.floorDiv(blockX + blockZ / 3 + (int) (seed & 0x3f), 112), regions.size());
        }
        // Cells are 72 blocks for PATCHES and 184 for REGIONS; floorDiv puts negative coordinates
        // in the lower cell, so x = -1 is cell -1, not 0.
        int size = layout == Layout.PATCHES ? 72 : 184;
        int cellX = Math.floorDiv(blockX, size);
        int cellZ = Math.floorDiv(blockZ, size);
        double nearest = Double.POSITIVE_INFINITY;
        int region = 0;
        // Each cell has one point placed inside it by hash bytes; the nearest of the nine points
        // around the block's cell decides the region, read from hash bits 16 and up, and on a tie
        // the first point found wins.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                long hash = hash(seed, cellX + x, cellZ + z);
                int pointX = (cellX + x) * size + (int) ((hash & 255) * size / 256);
                int pointZ = (cellZ + z) * size + (int) ((hash >>> 8 & 255) * size / 256);
                int dx = pointX - blockX;
                int dz = pointZ - blockZ;
                double distance = dx * dx + dz * dz;
                if (distance < nearest) {
                    nearest = distance;
                    region = Math.floorMod(hash >>> 16, regions.size());
                }
            }
        }
        return region;
    }

    /**
     * Mixes the seed and cell coordinates into 64 bits; region takes the low byte for the X
     * offset, the next byte for Z and the bits from 16 up for the region index.
     */
    private static long hash(long seed, int x, int z) {
        long value = seed ^ x * -3808689974395783757L ^ z * -5432137233844304511L;
        value = (value ^ value >>> 27) * 4357703544722667091L;
        return value ^ (value >>> 33);
    }
}
