/*
 * Stand-in for Minecraft 1.21.1's Stats, holding only what the mod calls.
 */
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class Stats {
    /**
     * Built directly here; the game registers these stat types in its stat-type registry.
     */
    public static final StatType<Block> BLOCK_MINED = new StatType<>("minecraft:mined");
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");
    public static final ResourceLocation MOB_KILLS = ResourceLocation.withDefaultNamespace("mob_kills");
}
