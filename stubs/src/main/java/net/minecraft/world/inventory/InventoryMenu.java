/*
 * Stand-in for Minecraft 1.21.1's InventoryMenu, holding only what the mod calls.
 */
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** The player's own inventory screen, always open on the server. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
    }
}
