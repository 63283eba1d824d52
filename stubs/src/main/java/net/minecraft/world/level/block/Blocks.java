/*
 * Stand-in for Minecraft 1.21.1's Blocks, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    /**
     * A plain Block here, so it does not fall as sand does in the game; red sand is the same.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
    /**
     * Soul sand has sand's sound and no speed factor here, while the game gives it its own sound
     * and slows entities on it.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
    /**
     * The game gives farmland the gravel sound, not grass.
     */
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP)));
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(Properties.of().requiresCorrectToolForDrops().strength(3.5F, 6.0F).sound(SoundType.DEEPSLATE)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(Properties.of().requiresCorrectToolForDrops().strength(3.5F, 6.0F).sound(SoundType.DEEPSLATE)));
    public static final Block OXIDIZED_CUT_COPPER = register("oxidized_cut_copper", new Block(Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.COPPER)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).lightLevel(state -> 15)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().strength(-1.0F).dynamicShape().noLootTable().noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(Properties.of().replaceable().noCollission().strength(100.0F).noLootTable()));
    /**
     * Dirt sounds like gravel in the game and like grass here.
     */
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRASS)));
    public static final Block COBBLESTONE = stone("cobblestone", 2.0F);
    public static final Block STONE_BRICKS = stone("stone_bricks", 1.5F);
    public static final Block MOSSY_STONE_BRICKS = stone("mossy_stone_bricks", 1.5F);
    public static final Block COAL_ORE = stone("coal_ore", 3.0F);
    public static final Block IRON_ORE = stone("iron_ore", 3.0F);
    public static final Block BLACKSTONE = stone("blackstone", 1.5F);
    public static final Block BASALT = stone("basalt", 1.25F);
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(0.5F).lightLevel(state -> 3)));
    public static final Block TERRACOTTA = stone("terracotta", 1.25F);
    public static final Block ORANGE_TERRACOTTA = stone("orange_terracotta", 1.25F);
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(0.2F)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(0.5F).friction(0.98F).sound(SoundType.GLASS)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(2.8F).friction(0.989F).sound(SoundType.GLASS)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(0.1F).sound(SoundType.GRASS)));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F).sound(SoundType.GLASS)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(Properties.of().noOcclusion().strength(1.5F).sound(SoundType.GLASS).lightLevel(state -> 5)));
    public static final Block OAK_LOG = wood("oak_log", 2.0F);
    public static final Block SPRUCE_LOG = wood("spruce_log", 2.0F);
    public static final Block OAK_PLANKS = wood("oak_planks", 2.0F);
    public static final Block SPRUCE_PLANKS = wood("spruce_planks", 2.0F);
    public static final Block BIRCH_PLANKS = wood("birch_planks", 2.0F);
    public static final Block DARK_OAK_PLANKS = wood("dark_oak_planks", 2.0F);
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block AZALEA_LEAVES = leaves("azalea_leaves");
    public static final Block SHULKER_BOX = register("shulker_box", shulkerBox(null));
    public static final Block ORANGE_SHULKER_BOX = register("orange_shulker_box", shulkerBox(DyeColor.ORANGE));
    public static final Block BLUE_SHULKER_BOX = register("blue_shulker_box", shulkerBox(DyeColor.BLUE));

    private static Block shulkerBox(DyeColor color) {
        return new ShulkerBoxBlock(color, Properties.of().strength(2.0F).dynamicShape().noOcclusion());
    }

    private static Block stone(String name, float strength) {
        // Blast resistance is always 6 here, while the game gives the ores 3 and basalt and
        // terracotta 4.2.
        return register(name, new Block(Properties.of().requiresCorrectToolForDrops().strength(strength, 6.0F)));
    }

    private static Block wood(String name, float strength) {
        // Resistance is always 3 here, while the game's logs resist only 2 and its planks 3.
        return register(name, new Block(Properties.of().strength(strength, 3.0F).sound(SoundType.WOOD)));
    }

    private static Block leaves(String name) {
        return register(name, new LeavesBlock(Properties.of().strength(0.2F).randomTicks().noOcclusion().sound(SoundType.GRASS)));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
