/*
 * Stand-in for Minecraft 1.21.1's Items, holding only what the mod calls.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered as minecraft:<name>. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BIRCH_PLANKS = block("birch_planks", Blocks.BIRCH_PLANKS);
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item DARK_OAK_PLANKS = block("dark_oak_planks", Blocks.DARK_OAK_PLANKS);
    /**
     * A plain Item here, without the stored enchantments and glint components Minecraft gives the
     * enchanted book.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book",
            new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    /** The echo loadout's fallback armor, looked up by id. */
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Minecraft's netherite sword is also fire resistant, which these properties leave out.
     */
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = block("spruce_planks", Blocks.SPRUCE_PLANKS);
    public static final Item STONE_BRICKS = block("stone_bricks", Blocks.STONE_BRICKS);
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /** Planting them places the wheat crop. */
    public static final Item WHEAT_SEEDS = block("wheat_seeds", Blocks.WHEAT);

    private Items() {}

    private static Item block(String name, Block block) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
