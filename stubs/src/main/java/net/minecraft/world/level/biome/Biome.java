/*
 * Stand-in for Minecraft 1.21.1's Biome, holding only what the mod calls.
 */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A biome. The stand-in keeps no climate or effects: the mod only passes biome holders around. */
public final class Biome {
    /** The file format; every field of a biome file is accepted and none is kept. */
    public static final Codec<Biome> DIRECT_CODEC = Codec.unit(Biome::new);
    /** A biome named by id, resolved against the biome registry of the server that is decoding (the game's RegistryOps). */
    public static final Codec<Holder<Biome>> CODEC = ResourceLocation.CODEC.xmap(
            id -> named(ResourceKey.create(Registries.BIOME, id)),
            holder -> holder.unwrapKey().orElseThrow().location());
    private static final ThreadLocal<Registry<Biome>> DECODING = new ThreadLocal<>();

    /** Runs the action while biome names resolve against registry. */
    public static <T> T decodingWith(Registry<Biome> registry, Supplier<T> action) {
        Registry<Biome> previous = DECODING.get();
        DECODING.set(registry);
        try {
            return action.get();
        } finally {
            DECODING.set(previous);
        }
    }

    public static Holder<Biome> named(ResourceKey<Biome> key) {
        Registry<Biome> registry = DECODING.get();
        if (registry == null) throw new IllegalStateException("No biome registry to resolve " + key.location());
        return registry.getHolderOrThrow(key);
    }
}
