/*
 * Anvil recipes for the unwritten page. A book plus a page yields a random enchanted book, and
 * helper methods support turning a spell scroll into one at a legendary rank. The rolled book is
 * cached per open anvil menu, so repeated anvil updates show the same result until it is taken or
 * the inputs change. Taking the result clears the entry. applyCustomName is shared with
 * TimeSandItem to carry the anvil's rename field onto outputs.
 */
package com.velnelia.item;

import com.velnelia.registry.ChronoItemRegistry;

import io.redspace.ironsspellbooks.api.item.IScroll;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

public final class UnwrittenPageAnvils {
    /**
     * Holds the rolled book per anvil menu; the weak keys let an entry go once its menu is no
     * longer referenced elsewhere.
     */
    private static final WeakHashMap<AbstractContainerMenu, ItemStack> BOOKS = new WeakHashMap<>();

    private UnwrittenPageAnvils() {
    }

    public static void register(IEventBus bus) {
        bus.addListener(UnwrittenPageAnvils::vanilla);
        // Taking the output clears the cached roll, so the next book and page produce a fresh one.
        bus.addListener((AnvilRepairEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer) {
                BOOKS.remove(event.getEntity().containerMenu);
            }
        });
    }

    private static void vanilla(AnvilUpdateEvent event) {
        // Only server players are handled, since rolling needs the player's registry access and
        // random source.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (!event.getLeft().is(Items.BOOK) || event.getLeft().getCount() != 1
                || !event.getRight().is(ChronoItemRegistry.UNWRITTEN_PAGE.get())) {
            // Any other input pair drops the cached roll, so swapping items out and back cannot
            // keep an old result.
            BOOKS.remove(player.containerMenu);
            return;
        }
        // computeIfAbsent rolls once per menu, and the copy keeps the cached stack unchanged. An
        // EMPTY roll is cached too, so the result stays empty until the inputs change.
        ItemStack output = BOOKS.computeIfAbsent(player.containerMenu, ignored -> enchantedBook(player)).copy();
        if (output.isEmpty()) {
            return;
        }
        applyCustomName(event.getLeft(), output, event.getName());
        event.setOutput(output);
        event.setMaterialCost(1);
        event.setCost(TimeSandItem.ANVIL_LEVEL_COST);
    }

    static void applyCustomName(ItemStack left, ItemStack output, String name) {
        // A null name leaves the output's name as it is. A blank name strips a custom name the
        // left item had. Otherwise the name is set only when it differs from what the left item
        // already shows.
        if (name == null) {
            return;
        }
        if (name.isBlank()) {
            if (left.has(DataComponents.CUSTOM_NAME)) {
                output.remove(DataComponents.CUSTOM_NAME);
            }
        } else if (!name.equals(left.getHoverName().getString())) {
            output.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
    }

    static ItemStack enchantedBook(ServerPlayer player) {
        List<List<Holder.Reference<Enchantment>>> groups = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // Non-curse enchantments are split by weight: 8 and up go into group 0, 3 to 7 into group
        // 1, and below 3 into group 2.
        player.registryAccess().registryOrThrow(Registries.ENCHANTMENT).holders().forEach(holder -> {
            if (holder.is(EnchantmentTags.CURSE)) {
                return;
            }
            int weight = holder.value().getWeight();
            groups.get(weight >= 8 ? 0 : weight >= 3 ? 1 : 2).add(holder);
        });
        // Fewer than ten candidates cannot fill the book, so no book is produced.
        if (groups.stream().mapToInt(List::size).sum() < 10) {
            return ItemStack.EMPTY;
        }
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // Groups are visited in turn (0, 1, 2, 0, ...), skipping empty ones. Removing each pick
        // prevents duplicates, and the earlier count check guarantees that ten picks end the loop.
        // For example, with group 2 empty, picks alternate between groups 0 and 1.
        for (int i = 0, chosen = 0; chosen < 10; i++) {
            List<Holder.Reference<Enchantment>> group = groups.get(i % groups.size());
            if (group.isEmpty()) {
                continue;
            }
            Holder.Reference<Enchantment> enchantment = group.remove(player.getRandom().nextInt(group.size()));
            // The level is uniform between the enchantment's minimum and maximum, both inclusive.
            int rank = player.getRandom().nextIntBetweenInclusive(
                    enchantment.value().getMinLevel(), enchantment.value().getMaxLevel());
            enchantments.set(enchantment, rank);
            chosen++;
        }
        ItemStack output = new ItemStack(Items.ENCHANTED_BOOK);
        output.set(DataComponents.STORED_ENCHANTMENTS, enchantments.toImmutable());
        return output;
    }

    public static boolean scrollRecipe(ItemStack left, ItemStack right) {
        return left.getItem() instanceof IScroll && right.is(ChronoItemRegistry.UNWRITTEN_PAGE.get());
    }

    public static ItemStack legendaryScroll(ServerPlayer player, ItemStack scroll) {
        // Only the spell in slot 0 is read; a scroll with no spell gives no result.
        SpellData current = ISpellContainer.getOrCreate(scroll).getSpellAtIndex(0);
        if (current.getSpell() == SpellRegistry.none()) {
            return ItemStack.EMPTY;
        }
        AbstractSpell spell = current.getSpell();
        int[] ranks = SpellRarityLevels.ranks(spell, SpellRarity.LEGENDARY);
        // A disabled spell, or one with no legendary ranks, is swapped for a random candidate from
        // the same school. If that school has none, any enabled candidate is used.
        if (ranks.length == 0 || !spell.isEnabled()) {
            List<AbstractSpell> sameSchool = SpellRegistry.getSpellsForSchool(spell.getSchoolType()).stream()
                    .filter(candidate -> legendaryCandidate(candidate))
                    .toList();
            List<AbstractSpell> options = sameSchool.isEmpty()
                    ? SpellRegistry.getEnabledSpells().stream()
                    .filter(candidate -> legendaryCandidate(candidate))
                    .toList()
                    : sameSchool;
            if (options.isEmpty()) {
                return ItemStack.EMPTY;
            }
            spell = options.get(player.getRandom().nextInt(options.size()));
            ranks = SpellRarityLevels.ranks(spell, SpellRarity.LEGENDARY);
        }
        ItemStack result = scroll.copyWithCount(1);
        // The new container replaces the spell on a single-item copy, at a random rank from the
        // legendary list. Every candidate has at least one such rank, so the index stays in range.
        ISpellContainer.createScrollContainer(spell, ranks[player.getRandom().nextInt(ranks.length)], result);
        return result;
    }

    private static boolean legendaryCandidate(AbstractSpell spell) {
        return spell != SpellRegistry.none()
                && spell.isEnabled()
                && spell.allowCrafting()
                && SpellRarityLevels.ranks(spell, SpellRarity.LEGENDARY).length > 0;
    }
}
