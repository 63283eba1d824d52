/*
 * Stand-in for Minecraft 1.21.1's BlockTags, holding only what the mod calls.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Vanilla block tag keys (minecraft:<path>). Their members are bound on the registry that holds them. */
public class BlockTags {
    public static final TagKey<Block> COAL_ORES = create("coal_ores");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");
    public static final TagKey<Block> IRON_ORES = create("iron_ores");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> SAND = create("sand");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
