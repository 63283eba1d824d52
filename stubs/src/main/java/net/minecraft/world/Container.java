/*
 * Stand-in for Minecraft 1.21.1's Container, holding only what the mod calls.
 */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Empties the slot and returns what was in it. */
    ItemStack removeItemNoUpdate(int slot);

    void setChanged();

    void clearContent();

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) return false;
        }
        return true;
    }
}
