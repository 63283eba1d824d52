/*
 * Stand-in for Minecraft 1.21.1's CraftingInput, holding only what the mod calls.
 */
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid's stacks, row by row. */
public class CraftingInput implements RecipeInput {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /**
     * The game trims the grid to the smallest box holding non-empty stacks, but this stub keeps
     * the whole grid as given.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) throw new IllegalArgumentException("Wrong grid size");
        return new CraftingInput(width, height, List.copyOf(items));
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    public ItemStack getItem(int x, int y) {
        return items.get(x + y * width);
    }

    @Override
    public int size() {
        return items.size();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<ItemStack> items() {
        return items;
    }
}
