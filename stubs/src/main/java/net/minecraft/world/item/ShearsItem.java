/*
 * Stand-in for Minecraft 1.21.1's ShearsItem, holding only what the mod calls.
 */
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) {
        super(properties);
    }
}
