/*
 * Stand-in for Minecraft 1.21.1's ItemEnchantments, holding only what the mod calls.
 */
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Collections;

import net.minecraft.core.Holder;

/** Enchantments with their levels, as carried by a stack. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> enchantments;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    @Override
    public boolean equals(Object o) {
        // Equality here compares the levels alone; the game's class also carries a flag for
        // showing the enchantments in the tooltip and compares that too.
        return o instanceof ItemEnchantments other && other.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments;

        public Mutable(ItemEnchantments from) {
            this.enchantments = new LinkedHashMap<>(from.enchantments);
        }

        /** A level of 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.remove(enchantment);
            else enchantments.put(enchantment, Math.min(level, 255));
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(Collections.unmodifiableMap(new LinkedHashMap<>(enchantments)));
        }
    }
}
