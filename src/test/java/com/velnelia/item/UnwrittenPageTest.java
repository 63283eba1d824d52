/*
 * I7 Unwritten Page: a book and a page in an anvil roll a ten-enchantment book, kept per anvil
 * until taken; a spell scroll and a page in Iron's arcane anvil become a legendary scroll.
 */
package com.velnelia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSpellRegistry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

import org.junit.jupiter.api.Test;

/**
 * Every test runs on the shared ItemHost.START server, and a test that joins its own player
 * removes it in a finally block, so a failed assertion still takes the player away.
 */
class UnwrittenPageTest {
    /**
     * Posts an anvil update with the given left stack, a single unwritten page on the right, a
     * null name and a base cost of 0. It returns the event after the listeners have run, so its
     * output, cost and material cost show what the recipe set.
     */
    private static AnvilUpdateEvent anvil(ItemStack left, ServerPlayer player) {
        return NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, new ItemStack(ChronoItemRegistry.UNWRITTEN_PAGE.get()), null, 0, player));
    }

    @Test
    void bookAndPageRollATenEnchantmentBookKeptUntilTaken() {
        // Reading the whole enchantment registry lets the checks count every enchantment in the
        // stored component rather than a fixed list.
        Registry<Enchantment> enchantments = ItemHost.START.server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // The same player makes every later anvil call, so those calls all reach the same kept
        // roll.
        ServerPlayer player = ItemHost.join("PageAnvil", ItemHost.START.server.overworld(), new Vec3(41_300, 90, 41_000), ItemStack.EMPTY);
        try {
            var event = anvil(new ItemStack(Items.BOOK), player);
            ItemStack book = event.getOutput();
            assertTrue(book.is(Items.ENCHANTED_BOOK));
            // The recipe charges 30 levels and takes one page.
            assertEquals(30, event.getCost());
            assertEquals(1, event.getMaterialCost());
            ItemEnchantments stored = book.get(DataComponents.STORED_ENCHANTMENTS);
            // Exactly ten different enchantments have a level above zero on the book.
            assertEquals(10, enchantments.holders().filter(e -> stored.getLevel(e) > 0).count());
            // No stored level goes past its enchantment's maximum level.
            assertTrue(enchantments.holders().allMatch(e -> stored.getLevel(e) <= e.value().getMaxLevel()));
            // A curse would land in about one roll in five (three picks among the 27 rarest); twenty rolls hold none.
            assertTrue(Stream.generate(() -> UnwrittenPageAnvils.enchantedBook(player).get(DataComponents.STORED_ENCHANTMENTS)).limit(20)
                    .allMatch(roll -> enchantments.holders().filter(e -> e.is(EnchantmentTags.CURSE)).allMatch(e -> roll.getLevel(e) == 0)), "no curses");

            // A second update with no take in between must give a book equal in item, count and
            // components, because ItemStack.matches compares all three.
            assertTrue(ItemStack.matches(book, anvil(new ItemStack(Items.BOOK), player).getOutput()), "the open anvil keeps its roll");
            // The repair event with this book as its output counts as taking the book, which ends
            // the kept roll.
            NeoForge.EVENT_BUS.post(new AnvilRepairEvent(player, new ItemStack(Items.BOOK), ItemStack.EMPTY, book));
            assertFalse(ItemStack.matches(book, anvil(new ItemStack(Items.BOOK), player).getOutput()), "taken, it rolls anew");
            // Only a lone book qualifies: with a stack of 2 on the left, the output is empty.
            assertTrue(anvil(new ItemStack(Items.BOOK, 2), player).getOutput().isEmpty(), "taking it would spend the whole stack");
        } finally {
            ItemHost.leave(player);
        }
    }

    /**
     * Writes the spell at the given level into a stack of two scrolls, runs legendaryScroll, and
     * returns the first spell of the result. The count check shows that one scroll comes out even
     * from a stack of two.
     */
    private static SpellData legendary(AbstractSpell spell, int level) {
        ItemStack scroll = new ItemStack(ItemRegistry.SCROLL.get(), 2);
        ISpellContainer.createScrollContainer(spell, level, scroll);
        ItemStack result = UnwrittenPageAnvils.legendaryScroll(ItemHost.START.player, scroll);
        assertEquals(1, result.getCount());
        return ISpellContainer.getOrCreate(result).getSpellAtIndex(0);
    }

    /**
     * The arcane anvil reaches the recipe through UnwrittenPageArcaneAnvilMixin (createResult); the
     * stand-in applies no mixins, so its hooks scrollRecipe and legendaryScroll are called here.
     */
    @Test
    void scrollAndPageInTheArcaneAnvilGiveALegendaryScroll() {
        ItemStack page = new ItemStack(ChronoItemRegistry.UNWRITTEN_PAGE.get());
        // The scroll recipe accepts a spell scroll with a page and rejects a plain book with the
        // same page.
        assertTrue(UnwrittenPageAnvils.scrollRecipe(new ItemStack(ItemRegistry.SCROLL.get()), page));
        assertFalse(UnwrittenPageAnvils.scrollRecipe(new ItemStack(Items.BOOK), page));

        SpellData summon = legendary(ChronoSpellRegistry.SUMMON_CHRONOMALY_SPELL, 1);
        assertEquals(ChronoSpellRegistry.SUMMON_CHRONOMALY_SPELL, summon.getSpell());
        // A level 1 scroll of the summon comes back as the same spell at level 3.
        assertEquals(3, summon.getLevel(), "its legendary rank");
        // The rift spell has no legendary rank: another legendary spell of its school takes its place.
        SpellData swapped = legendary(ChronoSpellRegistry.RIFT_SPELL, 1);
        assertNotEquals(ChronoSpellRegistry.RIFT_SPELL, swapped.getSpell());
        // The replacement keeps the Velnelia school and is legendary at the level it was given.
        assertEquals(ChronoSchools.VELNELIA.get(), swapped.getSpell().getSchoolType());
        assertEquals(SpellRarity.LEGENDARY, swapped.getSpell().getRarity(swapped.getLevel()));
        // A scroll with no spell container written on it has nothing to raise.
        assertTrue(UnwrittenPageAnvils.legendaryScroll(ItemHost.START.player, new ItemStack(ItemRegistry.SCROLL.get())).isEmpty(),
                "a blank scroll gives nothing");
    }
}
