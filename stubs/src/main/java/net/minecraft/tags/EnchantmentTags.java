/*
 * Stand-in for Minecraft 1.21.1's EnchantmentTags, holding only what the mod calls.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

/** Vanilla enchantment tag keys (minecraft:<path>). Their members are bound on the registry that holds them. */
public class EnchantmentTags {
    public static final TagKey<Enchantment> CURSE = create("curse");

    private static TagKey<Enchantment> create(String name) {
        return TagKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
