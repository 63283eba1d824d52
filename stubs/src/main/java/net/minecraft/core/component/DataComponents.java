/*
 * Stand-in for Minecraft 1.21.1's DataComponents, holding only what the mod calls.
 */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Vanilla item components, registered in BuiltInRegistries.DATA_COMPONENT_TYPE as minecraft:<name>.
 * Those with a codec are saved with the stack; the others live in memory only.
 */
public class DataComponents {
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", CustomData.CODEC);
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", null);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", null);
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable", Unbreakable.CODEC);

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                DataComponentType.<T>builder().persistent(codec).build());
    }
}
