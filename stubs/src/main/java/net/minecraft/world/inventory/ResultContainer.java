/*
 * Stand-in for Minecraft 1.21.1's ResultContainer, holding only what the mod calls.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The single output slot of a crafting-like menu. */
public class ResultContainer implements Container {
    private ItemStack item = ItemStack.EMPTY;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? item : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) item = stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return out;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        item = ItemStack.EMPTY;
    }
}
