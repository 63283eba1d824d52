/*
 * Stand-in for Minecraft 1.21.1's MaceItem, holding only what the mod calls.
 */
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }
}
