/*
 * Builds the six-slot equipment set for an echo of a player. Armor, a combat item and a spellbook
 * are copied from the owner as single items, and any gaps are filled with random picks from fixed
 * lists of armor sets, weapons and Iron's Spellbooks spells. copy gathers the owner's items and
 * then calls fillMissing, which only adds what a given map lacks. save and load turn the map into
 * a tag keyed by slot name and back.
 */
package com.velnelia.entity;

import io.redspace.ironsspellbooks.api.item.ISpellbook;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.TridentItem;

import top.theillusivec4.curios.api.CuriosApi;

final class BranchEchoLoadout {
    private static final Map<EquipmentSlot, String> ARMOR_SUFFIXES = Map.of(
            EquipmentSlot.HEAD, "helmet",
            EquipmentSlot.CHEST, "chestplate",
            EquipmentSlot.LEGS, "leggings",
            EquipmentSlot.FEET, "boots");
    /**
     * Fixed order used by both copy and load, so only these six slots are ever read back.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };
    /**
     * Registry ids without the piece suffix; fillMissing appends _helmet, _chestplate and the
     * rest.
     */
    private static final List<String> ARMOR_SETS = List.of(
            "minecraft:diamond", "minecraft:netherite",
            "irons_spellbooks:netherite_mage", "irons_spellbooks:archevoker");
    private static final List<String> WEAPONS = List.of(
            "minecraft:diamond_sword", "minecraft:netherite_sword", "minecraft:netherite_axe",
            "irons_spellbooks:boreal_blade", "irons_spellbooks:amethyst_rapier",
            "irons_spellbooks:magehunter", "irons_spellbooks:claymore");
    private static final List<String> SPELLS = List.of("firebolt", "ice_shard", "magic_missile",
            "fireball", "ray_of_frost", "chain_lightning", "poison_arrow", "blood_slash",
            "guiding_bolt", "gust", "acupuncture");

    private BranchEchoLoadout() {}

    static EnumMap<EquipmentSlot, ItemStack> copy(ServerPlayer owner, RandomSource random) {
        var gear = new EnumMap<EquipmentSlot, ItemStack>(EquipmentSlot.class);
        for (var slot : SLOTS) {
            var stack = switch (slot) {
                case MAINHAND -> combatItem(owner);
                case OFFHAND -> spellbook(owner);
                default -> owner.getItemBySlot(slot);
            };
            if (!stack.isEmpty()) {
                // copyWithCount(1) gives the echo its own stacks apart from the owner's live ones
                // and drops stack sizes to one.
                gear.put(slot, stack.copyWithCount(1));
            }
        }
        fillMissing(gear, random);
        return gear;
    }

    static void fillMissing(EnumMap<EquipmentSlot, ItemStack> gear, RandomSource random) {
        // Runs only when at least one armor slot is empty. One set is picked for all the gaps and
        // filled slots are kept, so armor can end up mixed; an id absent from the registry falls
        // back to the netherite piece for that slot.
        if (!gear.keySet().containsAll(ARMOR_SUFFIXES.keySet())) {
            var set = ARMOR_SETS.get(random.nextInt(ARMOR_SETS.size()));
            ARMOR_SUFFIXES.forEach((slot, suffix) -> gear.computeIfAbsent(slot, ignored ->
                    BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(set + "_" + suffix))
                            .orElseGet(() -> BuiltInRegistries.ITEM.get(
                                    ResourceLocation.withDefaultNamespace("netherite_" + suffix))).getDefaultInstance()));
        }
        // A main-hand item that fails isWeapon, including an empty one, is replaced by a random
        // weapon, and an unknown id becomes a netherite sword.
        if (!isWeapon(gear.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.EMPTY))) {
            var id = ResourceLocation.parse(WEAPONS.get(random.nextInt(WEAPONS.size())));
            gear.put(EquipmentSlot.MAINHAND, BuiltInRegistries.ITEM.getOptional(id)
                    .orElse(Items.NETHERITE_SWORD).getDefaultInstance());
        }
        var book = gear.getOrDefault(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        var recorded = ISpellContainer.get(book);
        // When the offhand has no spell container or an empty one, it is replaced by a generated
        // book.
        if (recorded == null || recorded.isEmpty()) {
            gear.put(EquipmentSlot.OFFHAND, generateSpells(book, recorded, random));
        }
    }

    // Fills a copy of the book, or a new netherite spell book when it has no spell slots, with random max-level spells.
    private static ItemStack generateSpells(ItemStack original, ISpellContainer recorded, RandomSource random) {
        var book = original.copy();
        // Without a container, or with zero slots, a fresh netherite spell book is used instead of
        // the copy.
        if (recorded == null || recorded.getMaxSpellCount() == 0) {
            book = ItemRegistry.NETHERITE_SPELL_BOOK.get().getDefaultInstance();
            recorded = ISpellContainer.get(book);
        }
        var available = new ArrayList<AbstractSpell>();
        for (var id : SPELLS) {
            var spell = SpellRegistry.getSpell("irons_spellbooks:" + id);
            if (spell != null && spell != SpellRegistry.none() && spell.isEnabled()) {
                available.add(spell);
            }
        }
        var spells = recorded == null
                ? ISpellContainer.create(8, true, false).mutableCopy() : recorded.mutableCopy();
        // Picks 3 to 5 spells, capped by the slot count and by how many listed spells are enabled:
        // with 10 slots, 11 enabled spells and nextInt(3) = 1, four spells go in.
        var count = Math.min(Math.min(spells.getMaxSpellCount(), available.size()), 3 + random.nextInt(3));
        for (var i = 0; i < count; i++) {
            // Removing each pick prevents duplicates; spells fill indexes 0 to count - 1 at their
            // max level.
            var spell = available.remove(random.nextInt(available.size()));
            spells.addSpellAtIndex(spell, spell.getMaxLevel(), i, false);
        }
        ISpellContainer.set(book, spells.toImmutable());
        return book;
    }

    /**
     * Search order is main hand, offhand, then the main inventory; the live stack is returned, and
     * copy makes the copy.
     */
    private static ItemStack combatItem(ServerPlayer owner) {
        var held = owner.getMainHandItem();
        if (isWeapon(held)) {
            return held;
        }
        var offhand = owner.getOffhandItem();
        if (isWeapon(offhand)) {
            return offhand;
        }
        for (var stack : owner.getInventory().items) {
            if (isWeapon(stack)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static boolean isWeapon(ItemStack stack) {
        // AxeItem is tested before isTool, so axes count as weapons even though they are digger
        // items.
        if (stack.is(ItemTags.SWORDS) || stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem || stack.getItem() instanceof MaceItem) {
            return true;
        }
        if (stack.isEmpty() || isTool(stack)) {
            return false;
        }
        // A one-element array lets the lambda keep count; any positive attack-damage modifier in
        // the main hand marks the item as a weapon.
        final var damageModifiers = new int[]{0};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (attribute.equals(Attributes.ATTACK_DAMAGE) && modifier.amount() > 0) {
                damageModifiers[0]++;
            }
        });
        return damageModifiers[0] > 0;
    }

    private static boolean isTool(ItemStack stack) {
        return stack.getItem() instanceof DiggerItem || stack.getItem() instanceof ShearsItem;
    }

    private static ItemStack spellbook(ServerPlayer owner) {
        // The Curios spellbook slot is checked first, then the offhand, main hand and inventory.
        var curios = CuriosApi.getCuriosInventory(owner)
                .flatMap(inv -> inv.getStacksHandler(Curios.SPELLBOOK_SLOT)).orElse(null);
        if (curios != null) {
            var slots = curios.getStacks();
            for (var i = 0; i < slots.getSlots(); i++) {
                var stack = slots.getStackInSlot(i);
                if (stack.getItem() instanceof ISpellbook) {
                    return stack;
                }
            }
        }
        if (owner.getOffhandItem().getItem() instanceof ISpellbook) {
            return owner.getOffhandItem();
        }
        if (owner.getMainHandItem().getItem() instanceof ISpellbook) {
            return owner.getMainHandItem();
        }
        for (var stack : owner.getInventory().items) {
            if (stack.getItem() instanceof ISpellbook) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    static CompoundTag save(EnumMap<EquipmentSlot, ItemStack> gear, HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        gear.forEach((slot, stack) -> tag.put(slot.getName(), stack.saveOptional(lookup)));
        return tag;
    }

    static EnumMap<EquipmentSlot, ItemStack> load(CompoundTag tag, HolderLookup.Provider lookup) {
        var gear = new EnumMap<EquipmentSlot, ItemStack>(EquipmentSlot.class);
        for (var slot : SLOTS) {
            // A missing key gives an empty compound and so an empty stack, which is skipped; keys
            // outside SLOTS are never read.
            var stack = ItemStack.parseOptional(lookup, tag.getCompound(slot.getName()));
            if (!stack.isEmpty()) {
                gear.put(slot, stack);
            }
        }
        return gear;
    }
}
