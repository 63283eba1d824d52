/*
 * Stand-in for Minecraft 1.21.1's Enchantment, holding only what the mod calls.
 */
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * An enchantment of the data-driven enchantment registry, holding the parts the mod reads: its
 * weight (how common it is) and maximum level (read from the entry's "weight" and "max_level").
 */
public final class Enchantment {
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("weight").forGetter(Enchantment::getWeight),
            Codec.INT.fieldOf("max_level").forGetter(Enchantment::getMaxLevel)
    ).apply(i, Enchantment::new));

    private final int weight;
    private final int maxLevel;

    public Enchantment(int weight, int maxLevel) {
        this.weight = weight;
        this.maxLevel = maxLevel;
    }

    public int getWeight() {
        return weight;
    }

    public int getMinLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
