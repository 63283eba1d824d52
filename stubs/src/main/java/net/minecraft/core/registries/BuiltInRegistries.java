/*
 * Stand-in for Minecraft 1.21.1's BuiltInRegistries, holding only what the mod calls.
 */
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The static registries. Each one is also entered in REGISTRY under its key's location, so a
 * registry can be found from a ResourceKey<Registry<X>>. Entries are added by the owning classes'
 * static init (Blocks, Items...) and by the mod's DeferredRegisters.
 */
public class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final MappedRegistry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE);
    public static final MappedRegistry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = add(Registries.BIOME_SOURCE);
    public static final MappedRegistry<Block> BLOCK = add(Registries.BLOCK);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE);
    public static final MappedRegistry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = add(Registries.CHUNK_GENERATOR);
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE);
    public static final MappedRegistry<Item> ITEM = add(Registries.ITEM);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE);
    public static final MappedRegistry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(Registries.RECIPE_SERIALIZER);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT);

    /** Creates a registry and enters it in REGISTRY; mods' own registries call this too. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> MappedRegistry<T> add(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register((ResourceKey) key, registry); // a registry's key is its entry key in the root registry
        return registry;
    }
}
