/*
 * Stand-in for NeoForge 21.1's AnvilRepairEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Posted when a player takes the result out of an anvil. */
public class AnvilRepairEvent extends PlayerEvent {
    public AnvilRepairEvent(Player player, ItemStack left, ItemStack right, ItemStack output) {
        super(player);
    }
}
