/*
 * Stand-in for Iron's Spells's ArcaneAnvilMenu, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.gui.arcane_anvil;

import io.redspace.ironsspellbooks.api.item.IScroll;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Two scrolls of the same spell and level combine into one scroll a level higher. The stand-in
 * registers no menu type for it.
 */
public class ArcaneAnvilMenu extends ItemCombinerMenu {
    /** Stacks handed to the player when the result is taken. */
    private final List<ItemStack> additionalDrops = new ArrayList<>();

    public ArcaneAnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId, inventory, access);
    }

    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        ItemStack result = ItemStack.EMPTY;
        if (left.getItem() instanceof IScroll && right.getItem() instanceof IScroll) {
            SpellData a = ISpellContainer.getOrCreate(left).getSpellAtIndex(0);
            SpellData b = ISpellContainer.getOrCreate(right).getSpellAtIndex(0);
            if (a.getSpell() != SpellRegistry.none() && a.getSpell() == b.getSpell() && a.getLevel() == b.getLevel()
                    && a.getLevel() < a.getSpell().getMaxLevel()) {
                result = left.copyWithCount(1);
                ISpellContainer.createScrollContainer(a.getSpell(), a.getLevel() + 1, result);
            }
        }
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    protected void onTake(Player player, ItemStack stack) {
        inputSlots.getItem(0).shrink(1);
        inputSlots.getItem(1).shrink(1);
        additionalDrops.forEach(drop -> player.getInventory().add(drop));
        additionalDrops.clear();
    }
}
