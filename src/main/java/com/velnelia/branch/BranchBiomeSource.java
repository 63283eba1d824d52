/*
 * Places a branch's region biomes. Each biome cell takes the biome of the terrain region its
 * corner block falls in, through the same BranchTerrain.region call the chunk generator uses for
 * the region's palette, so blocks and biomes always agree. biomes lines up with terrain.regions.
 */
package com.velnelia.branch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** Biome source of a time branch: one biome per terrain region. */
public final class BranchBiomeSource extends BiomeSource {
    public static final MapCodec<BranchBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Biome.CODEC.listOf().fieldOf("biomes").forGetter(source -> source.biomes),
            BranchTerrain.CODEC.fieldOf("terrain").forGetter(source -> source.terrain),
            Codec.LONG.fieldOf("seed").forGetter(source -> source.seed)
    ).apply(instance, BranchBiomeSource::new));

    private final List<Holder<Biome>> biomes;
    private final BranchTerrain terrain;
    private final long seed;

    /**
     * Needs one biome per region, since region answers an index into terrain.regions; decoded
     * data goes through here too and fails the same way.
     */
    public BranchBiomeSource(List<Holder<Biome>> biomes, BranchTerrain terrain, long seed) {
        if (biomes.size() != terrain.regions().size()) {
            throw new IllegalArgumentException("Expected one biome per branch region");
        }
        this.biomes = List.copyOf(biomes);
        this.terrain = terrain;
        this.seed = seed;
    }

    @Override
    protected MapCodec<BranchBiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return biomes.stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Biome cells are four blocks wide, so shifting by 2 gives the cell's corner block.
        return biomes.get(terrain.region(seed, x << 2, z << 2));
    }
}
