/*
 * Stand-in for Iron's Spells's ExtendedWeaponTier, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.item.weapons;

import java.util.function.Supplier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/** A weapon tier with attack damage and attack speed of its own, plus extra attribute bonuses. */
public class ExtendedWeaponTier implements Tier {
    private final int uses;
    private final float damage;
    private final float speed;
    private final int enchantmentValue;
    private final TagKey<Block> incorrectBlocks;
    private final Supplier<Ingredient> repairIngredient;
    private final AttributeContainer[] attributes;

    public ExtendedWeaponTier(int uses, float damage, float speed, int enchantmentValue, TagKey<Block> incorrectBlocks,
            Supplier<Ingredient> repairIngredient, AttributeContainer[] attributes) {
        this.uses = uses;
        this.damage = damage;
        this.speed = speed;
        this.enchantmentValue = enchantmentValue;
        this.incorrectBlocks = incorrectBlocks;
        this.repairIngredient = repairIngredient;
        this.attributes = attributes;
    }

    @Override public int getUses() { return uses; }
    /** The weapon's attack speed modifier (not a mining speed). */
    @Override public float getSpeed() { return speed; }
    @Override public float getAttackDamageBonus() { return damage; }
    @Override public TagKey<Block> getIncorrectBlocksForDrops() { return incorrectBlocks; }
    @Override public int getEnchantmentValue() { return enchantmentValue; }
    @Override public Ingredient getRepairIngredient() { return repairIngredient.get(); }

    public AttributeContainer[] getAdditionalAttributes() {
        return attributes;
    }
}
