/*
 * Flat-world generator that keeps the stock flat-level behaviour and only supplies its own codec,
 * so its settings are saved and loaded under a single settings field.
 */
package com.velnelia.axis;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/**
 * Flat chunk generator for the Fourth Axis, read from the dimension's {@code settings} field.
 */
public final class AxisChunkGenerator extends FlatLevelSource {
    /**
     * Decodes the settings field into a new generator and encodes back from settings().
     */
    public static final MapCodec<AxisChunkGenerator> CODEC =
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings")
                    .xmap(AxisChunkGenerator::new, FlatLevelSource::settings);

    public AxisChunkGenerator(FlatLevelGeneratorSettings settings) {
        super(settings);
    }

    @Override
    protected MapCodec<AxisChunkGenerator> codec() {
        return CODEC;
    }
}
