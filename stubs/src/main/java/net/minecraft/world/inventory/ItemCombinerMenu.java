/*
 * Stand-in for Minecraft 1.21.1's ItemCombinerMenu, holding only what the mod calls.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two inputs combined into one result (anvils, smithing). */
public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ResultContainer resultSlots = new ResultContainer();
    protected final Container inputSlots;
    protected final ContainerLevelAccess access;
    protected final Player player;

    public ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        this.inputSlots = new SimpleContainer(2) {
            @Override
            public void setChanged() {
                slotsChanged(this);
            }
        };
    }

    /** Recomputes the result when an input changes. */
    public void slotsChanged(Container container) {
        if (container == inputSlots) createResult();
    }

    public abstract void createResult();

    protected abstract void onTake(Player player, ItemStack stack);
}
