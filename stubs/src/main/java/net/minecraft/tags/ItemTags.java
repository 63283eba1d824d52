/*
 * Stand-in for Minecraft 1.21.1's ItemTags, holding only what the mod calls.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Vanilla item tag keys (minecraft:<path>). Their members are bound on the registry that holds them. */
public class ItemTags {
    public static final TagKey<Item> LOGS = create(ResourceLocation.withDefaultNamespace("logs"));
    public static final TagKey<Item> SWORDS = create(ResourceLocation.withDefaultNamespace("swords"));

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.create(Registries.ITEM, id);
    }
}
