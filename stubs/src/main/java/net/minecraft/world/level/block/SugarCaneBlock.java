/*
 * Stand-in for Minecraft 1.21.1's SugarCaneBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(Properties properties) {
        super(properties);
    }
}
