/*
 * Stand-in for Minecraft 1.21.1's RandomizableContainerBlockEntity, holding only what the mod calls.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** A block entity with item slots (saved as "Items" with a "Slot" each) and an optional loot table still to be rolled. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    private NonNullList<ItemStack> items;
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.size();
    }

    /**
     * Minecraft unpacks a pending loot table before getItem, setItem and removeItemNoUpdate touch
     * the slots; this stub never unpacks it, so a set table stays pending and the slots stay as
     * they are.
     */
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        if (tag.contains("LootTable", Tag.TAG_STRING)) {
            lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable")));
            lootTableSeed = tag.getLong("LootTableSeed");
        } else {
            lootTable = null;
            ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                int slot = entry.getByte("Slot") & 255;
                if (slot < items.size()) items.set(slot, ItemStack.parseOptional(registries, entry));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.location().toString());
            if (lootTableSeed != 0L) tag.putLong("LootTableSeed", lootTableSeed);
        } else {
            ListTag list = new ListTag();
            for (int slot = 0; slot < items.size(); slot++) {
                if (items.get(slot).isEmpty()) continue;
                CompoundTag entry = (CompoundTag) items.get(slot).save(registries);
                entry.putByte("Slot", (byte) slot);
                list.add(entry);
            }
            tag.put("Items", list);
        }
    }
}
