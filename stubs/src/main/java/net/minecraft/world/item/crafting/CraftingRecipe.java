/*
 * Stand-in for Minecraft 1.21.1's CraftingRecipe, holding only what the mod calls.
 */
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    CraftingBookCategory category();
}
