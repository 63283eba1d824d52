/*
 * The item class of the temporal curios (eternal pendant, perpetual motion ring, non-Euclidean
 * charm, the weight of time). It has no behaviour of its own: the systems that drive each curio
 * ask isEquippedBy, which reads the player's Curios inventory and so answers on either side.
 */
package com.velnelia.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** A curio whose effect lives in TemporalCurios, WeightOfTime or GridGravity. */
public final class ChronoUtilityItem extends Item implements ICurioItem {
    public ChronoUtilityItem(Properties properties) {
        super(properties);
    }

    /** Whether this curio sits in any of the player's curio slots; false without a Curios inventory. */
    public boolean isEquippedBy(Player player) {
        return CuriosApi.getCuriosInventory(player).map(curios -> curios.isEquipped(this)).orElse(false);
    }
}
