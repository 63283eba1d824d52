/*
 * Stand-in for Minecraft 1.21.1's GrowingPlantBodyBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

public abstract class GrowingPlantBodyBlock extends GrowingPlantBlock implements BonemealableBlock {
    protected GrowingPlantBodyBlock(Properties properties) {
        super(properties);
    }
}
