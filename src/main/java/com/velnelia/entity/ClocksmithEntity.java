/*
 * The Clocksmith's outfit, a static routine other mobs share: the Schrodinger test mage wears it
 * when it spawns. The outfit is the Clocksmith's clock held in the main hand, which is never
 * dropped.
 */
package com.velnelia.entity;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The outfit of the clock-maker mage, which other chronomantic casters borrow. */
public final class ClocksmithEntity {
    private ClocksmithEntity() {
    }

    /** Puts the Clocksmith's outfit on a mob. */
    public static void equipOutfit(Mob mob) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CLOCK));
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }
}
