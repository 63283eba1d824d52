/*
 * Stand-in for Minecraft 1.21.1's CactusBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(Properties properties) {
        super(properties);
    }
}
