/*
 * Stand-in for Minecraft 1.21.1's FlatLevelGeneratorSettings, holding only what the mod calls.
 */
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Layers (bottom up) and the biome of a flat world. The stand-in has no structures or features. */
public class FlatLevelGeneratorSettings {
    /**
     * Decodes only layers and biome, while Minecraft's codec also reads structure overrides and
     * the lake and feature flags, which this stub drops.
     */
    public static final Codec<FlatLevelGeneratorSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FlatLayerInfo.CODEC.listOf().fieldOf("layers").forGetter(FlatLevelGeneratorSettings::getLayersInfo),
            Biome.CODEC.optionalFieldOf("biome").forGetter(settings -> Optional.of(settings.biome))
    ).apply(instance, (layers, biome) -> {
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(Optional.empty(),
                biome.orElseGet(() -> Biome.named(Biomes.PLAINS)), List.of());
        settings.layersInfo.addAll(layers);
        settings.updateLayers();
        return settings;
    }));

    private final Optional<HolderSet<StructureSet>> structureOverrides;
    private final Holder<Biome> biome;
    private final List<FlatLayerInfo> layersInfo = new ArrayList<>();
    private final List<BlockState> layers = new ArrayList<>();

    /**
     * The lakes argument is ignored here, while Minecraft keeps it to place lake features.
     */
    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome, List<?> lakes) {
        this.structureOverrides = structureOverrides;
        this.biome = biome;
    }

    public Optional<HolderSet<StructureSet>> structureOverrides() {
        return structureOverrides;
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    public List<FlatLayerInfo> getLayersInfo() {
        return layersInfo;
    }

    /** One state per y, from the bottom of the world. */
    public List<BlockState> getLayers() {
        return layers;
    }

    public void updateLayers() {
        layers.clear();
        for (FlatLayerInfo layer : layersInfo) {
            for (int i = 0; i < layer.getHeight(); i++) layers.add(layer.getBlockState());
        }
    }
}
