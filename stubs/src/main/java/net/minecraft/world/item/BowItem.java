/*
 * Stand-in for Minecraft 1.21.1's BowItem, holding only what the mod calls.
 */
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }
}
