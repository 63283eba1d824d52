/*
 * Stand-in for Minecraft 1.21.1's MobEffect, holding only what the mod calls.
 */
package net.minecraft.world.effect;

/** A kind of status effect. The stand-in applies no per-tick action; instances only count down. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
}
