/*
 * Stand-in for Minecraft 1.21.1's SimpleContainer, holding only what the mod calls.
 */
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A fixed number of slots in a list. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stored as given; the game's SimpleContainer also trims the stack to the container's
        // maximum stack size.
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Does nothing in this stub; the game's SimpleContainer calls each registered listener's
     * containerChanged here.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
        setChanged();
    }

    /** Merges the stack into matching stacks, then into empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (ItemStack slot : items) {
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, rest)) {
                // Capped only by the item's own maximum; the game also caps by the container's
                // maximum stack size.
                int moved = Math.min(rest.getCount(), slot.getMaxStackSize() - slot.getCount());
                if (moved > 0) {
                    slot.grow(moved);
                    rest.shrink(moved);
                }
            }
            if (rest.isEmpty()) break;
        }
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, rest.copy());
                rest = ItemStack.EMPTY;
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : items) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    /** Takes up to amount of the item out of the slots and returns it as one stack. */
    public ItemStack removeItemType(Item item, int amount) {
        ItemStack taken = new ItemStack(item, 0);
        for (int i = items.size() - 1; i >= 0 && taken.getCount() < amount; i--) {
            ItemStack stack = items.get(i);
            if (!stack.is(item)) continue;
            int moved = Math.min(amount - taken.getCount(), stack.getCount());
            stack.shrink(moved);
            taken.grow(moved);
            if (stack.isEmpty()) items.set(i, ItemStack.EMPTY);
        }
        if (taken.getCount() > 0) setChanged();
        return taken.getCount() > 0 ? taken : ItemStack.EMPTY;
    }

    /** The non-empty stacks, saved in slot order. */
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) if (!stack.isEmpty()) list.add(stack.save(registries));
        return list;
    }

    /** Clears the slots and adds each saved stack back. */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            ItemStack.parse(registries, list.getCompound(i)).ifPresent(this::addItem);
        }
    }
}
