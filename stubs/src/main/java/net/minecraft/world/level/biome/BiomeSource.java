/*
 * Stand-in for Minecraft 1.21.1's BiomeSource, holding only what the mod calls.
 */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource {
    /** {"type": biome source id, ...that source's fields}, the type looked up in BuiltInRegistries.BIOME_SOURCE. */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BiomeSource source) {
            MapCodec<BiomeSource> codec = (MapCodec<BiomeSource>) source.codec();
            ResourceLocation type = BuiltInRegistries.BIOME_SOURCE.getKey(codec);
            if (type == null) return DataResult.error(() -> "Unregistered biome source " + source);
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put("type", ops.createString(type.toString()));
            return codec.encode(source, ops, fields).map(ops::createMap);
        }

        @Override
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> fields.containsKey("type")
                    ? ops.getStringValue(fields.get("type")).flatMap(type -> {
                        MapCodec<? extends BiomeSource> codec = BuiltInRegistries.BIOME_SOURCE.get(ResourceLocation.parse(type));
                        return codec == null ? DataResult.error(() -> "Unknown biome source " + type) : codec.decode(ops, fields).map(s -> (BiomeSource) s);
                    })
                    : DataResult.error(() -> "Biome source without type"));
        }
    };

    protected abstract MapCodec<? extends BiomeSource> codec();

    /**
     * The game collects this once into a cached set returned by possibleBiomes(), and this stub
     * keeps no such cache.
     */
    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** The biome of the 4x4x4 cell at quart coordinates x, y, z. */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

}
