/*
 * Stand-in for Minecraft 1.21.1's BambooStalkBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block implements BonemealableBlock {
    public BambooStalkBlock(Properties properties) {
        super(properties);
    }
}
