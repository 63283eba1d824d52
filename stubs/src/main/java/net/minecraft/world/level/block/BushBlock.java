/*
 * Stand-in for Minecraft 1.21.1's BushBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public abstract class BushBlock extends Block {
    protected BushBlock(Properties properties) {
        super(properties);
    }
}
