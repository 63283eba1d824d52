/*
 * Stand-in for Minecraft 1.21.1's TridentItem, holding only what the mod calls.
 */
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
