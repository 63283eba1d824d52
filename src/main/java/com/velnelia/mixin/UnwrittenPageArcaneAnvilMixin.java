/*
 * Takes over the arcane anvil's result computation for the unwritten-page scroll recipe.
 * createResult is intercepted: when the two inputs match the recipe on the server, a legendary
 * scroll is rolled once per distinct input and cached. The cached scroll is then placed in the
 * result slot and vanilla logic is skipped. Taking the result clears the cached input, so the next
 * call to createResult makes a new roll.
 */
package com.velnelia.mixin;

import com.velnelia.item.UnwrittenPageAnvils;

import io.redspace.ironsspellbooks.gui.arcane_anvil.ArcaneAnvilMenu;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ArcaneAnvilMenu.class, remap = false)
public abstract class UnwrittenPageArcaneAnvilMixin extends ItemCombinerMenu {
    @Shadow
    @Final
    private List<ItemStack> additionalDrops;

    @Unique
    private ItemStack velnelia$input = ItemStack.EMPTY;
    @Unique
    private ItemStack velnelia$output = ItemStack.EMPTY;

    protected UnwrittenPageArcaneAnvilMixin(
        MenuType<?> type,
        int id,
        Inventory inventory,
        ContainerLevelAccess access
    ) {
        super(type, id, inventory, access);
    }

    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void velnelia$legendaryScroll(CallbackInfo ci) {
        ItemStack left = inputSlots.getItem(0);
        if (!UnwrittenPageAnvils.scrollRecipe(left, inputSlots.getItem(1))) {
            // Any pair that does not match drops the cache, so a later match always rolls afresh.
            velnelia$input = ItemStack.EMPTY;
            velnelia$output = ItemStack.EMPTY;
            return;
        }
        // On the client the original method runs instead.
        if (!(player instanceof ServerPlayer server)) return;
        // Compared by item and components but not count, so a change in the left slot's stack size
        // keeps the same roll.
        if (!ItemStack.isSameItemSameComponents(velnelia$input, left)) {
            velnelia$input = left.copyWithCount(1);
            velnelia$output = UnwrittenPageAnvils.legendaryScroll(server, left);
        }
        additionalDrops.clear();
        // A copy goes into the slot, so taking it never alters the cached stack.
        resultSlots.setItem(0, velnelia$output.copy());
        broadcastChanges();
        ci.cancel();
    }

    @Inject(method = "onTake", at = @At("HEAD"))
    private void velnelia$nextRoll(
        Player player, ItemStack result, CallbackInfo ci
    ) {
        velnelia$input = ItemStack.EMPTY;
    }
}
