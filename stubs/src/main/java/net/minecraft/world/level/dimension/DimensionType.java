/*
 * Stand-in for Minecraft 1.21.1's DimensionType, holding only what the mod calls.
 */
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

/** The build range of a dimension and its sky effects id; other fields of the file are read by nothing here. */
public record DimensionType(int minY, int height, int logicalHeight, ResourceLocation effectsLocation) {
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(-2032, 2031).fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.intRange(16, 4064).fieldOf("height").forGetter(DimensionType::height),
            Codec.intRange(0, 4064).fieldOf("logical_height").forGetter(DimensionType::logicalHeight),
            ResourceLocation.CODEC.optionalFieldOf("effects", ResourceLocation.withDefaultNamespace("overworld")).forGetter(DimensionType::effectsLocation)
    ).apply(instance, DimensionType::new));

    public DimensionType {
        if (height % 16 != 0 || minY % 16 != 0) throw new IllegalStateException("min_y and height must be multiples of 16");
        if (logicalHeight > height) throw new IllegalStateException("logical_height cannot be higher than height");
    }
}
