/*
 * Stand-in for Minecraft 1.21.1's GrowingPlantHeadBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public abstract class GrowingPlantHeadBlock extends GrowingPlantBlock implements BonemealableBlock {
    protected GrowingPlantHeadBlock(Properties properties) {
        super(properties);
    }
}
