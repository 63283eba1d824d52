/*
 * Stand-in for Minecraft 1.21.1's GrowingPlantBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public abstract class GrowingPlantBlock extends Block {
    protected GrowingPlantBlock(Properties properties) {
        super(properties);
    }
}
