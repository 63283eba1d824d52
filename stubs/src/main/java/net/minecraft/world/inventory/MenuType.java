/*
 * Stand-in for Minecraft 1.21.1's MenuType, holding only what the mod calls.
 */
package net.minecraft.world.inventory;

/** The kind of a menu (only named by the mod). */
public class MenuType<T extends AbstractContainerMenu> {
}
