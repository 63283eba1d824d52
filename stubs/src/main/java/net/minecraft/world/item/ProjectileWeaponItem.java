/*
 * Stand-in for Minecraft 1.21.1's ProjectileWeaponItem, holding only what the mod calls.
 */
package net.minecraft.world.item;

/** A weapon that shoots projectiles (bows, crossbows). */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
