/*
 * Stand-in for Minecraft 1.21.1's FlatLayerInfo, holding only what the mod calls.
 */
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A run of identical blocks in a flat world's layer list. */
public class FlatLayerInfo {
    public static final Codec<FlatLayerInfo> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, 4064).fieldOf("height").forGetter(FlatLayerInfo::getHeight),
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(layer -> layer.block)
    ).apply(instance, FlatLayerInfo::new));

    private final int height;
    private final Block block;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int getHeight() {
        return height;
    }

    public BlockState getBlockState() {
        return block.defaultBlockState();
    }
}
