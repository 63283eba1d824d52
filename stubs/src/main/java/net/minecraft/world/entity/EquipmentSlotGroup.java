/*
 * Stand-in for Minecraft 1.21.1's EquipmentSlotGroup, holding only what the mod calls.
 */
package net.minecraft.world.entity;

/** The slots in which an item's attribute modifiers apply. */
public enum EquipmentSlotGroup {
    MAINHAND(EquipmentSlot.MAINHAND);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) { this.slot = slot; }

    public boolean test(EquipmentSlot slot) { return this.slot == slot; }
}
