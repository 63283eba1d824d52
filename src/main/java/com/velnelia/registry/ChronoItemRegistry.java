/*
 * Declares the mod's items and its one data component. ITEMS is created first and touches no other
 * registry class, because AxisBlocks and GridBlocks queue their block items on it from their own
 * static initializers. The curios are ChronoUtilityItems so their holders can be asked whether a
 * player wears them; the two temporal shards differ only by the rate they hand to ChronalRates.
 */
package com.velnelia.registry;

import com.velnelia.item.ChronoUtilityItem;
import com.velnelia.item.EpochSpellbookItem;
import com.velnelia.item.PresentShardItem;
import com.velnelia.item.RiftCreatorItem;
import com.velnelia.item.TemporalShardItem;
import com.velnelia.item.TimeSandItem;
import com.velnelia.item.WatcherRapierItem;
import com.velnelia.temporal.ChronalRates;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.item.SpellBook;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoItemRegistry {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("velnelia");
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "velnelia");

    /** Marks a stack made unbreakable with time sand in an anvil; saved and synced. */
    public static final Supplier<DataComponentType<Unit>> SAND_UNBREAKABLE = COMPONENTS.register(
            "sand_unbreakable", () -> DataComponentType.<Unit>builder()
                    .persistent(Unit.CODEC).networkSynchronized(StreamCodec.unit(Unit.INSTANCE)).build());

    // --- Materials and boss drops -------------------------------------------
    public static final DeferredItem<Item> CHRONOMALY_SHARD = ITEMS.registerSimpleItem("chronomaly_shard");
    public static final DeferredItem<Item> TESSERACT_FACE =
            ITEMS.registerItem("tesseract_face", p -> new Item(p.rarity(Rarity.EPIC)));
    public static final DeferredItem<Item> TIMELESS_WATCHER =
            ITEMS.registerItem("timeless_watcher", p -> new Item(p.rarity(Rarity.EPIC)));
    public static final DeferredItem<Item> UNWRITTEN_PAGE =
            ITEMS.registerItem("unwritten_page", p -> new Item(p.rarity(Rarity.RARE)));
    public static final DeferredItem<Item> TIME_SAND = ITEMS.registerItem("time_sand", TimeSandItem::new);

    // --- Shards -------------------------------------------------------------
    public static final DeferredItem<Item> TEMPORAL_SHARD_FAST = ITEMS.registerItem("temporal_shard_fast",
            p -> new TemporalShardItem(p, ChronalRates.SHARD_FAST));
    public static final DeferredItem<Item> TEMPORAL_SHARD_SLOW = ITEMS.registerItem("temporal_shard_slow",
            p -> new TemporalShardItem(p, ChronalRates.SHARD_SLOW));
    public static final DeferredItem<Item> PRESENT_SHARD = ITEMS.registerItem("present_shard",
            p -> new PresentShardItem(p.stacksTo(1)));

    // --- Spell books and weapons --------------------------------------------
    /** The plain book that the upgrade recipes turn into an Epoch book, keeping its spells. */
    public static final DeferredItem<Item> BOOK_OF_TIME_MANAGMENT = ITEMS.registerItem(
            "book_of_time_management", p -> new SpellBook(12, p.stacksTo(1).rarity(Rarity.RARE)
                    .component(ComponentRegistry.SPELL_CONTAINER, ISpellContainer.create(12, true, true))));
    public static final DeferredItem<Item> EPOCH_FUTURE = ITEMS.registerItem("unwritten_future",
            p -> new EpochSpellbookItem(EpochSpellbookItem.Era.FUTURE, p.stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<Item> EPOCH_PAST = ITEMS.registerItem("hourglass_book",
            p -> new EpochSpellbookItem(EpochSpellbookItem.Era.PAST, p.stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<Item> WATCHER_RAPIER = ITEMS.registerItem("watcher_rapier", WatcherRapierItem::new);
    public static final DeferredItem<Item> RIFT_CREATOR = ITEMS.registerItem("rift_creator", RiftCreatorItem::new);

    // --- Curios -------------------------------------------------------------
    public static final DeferredItem<ChronoUtilityItem> ETERNAL_PENDANT = curio("eternal_pendant");
    public static final DeferredItem<ChronoUtilityItem> PERPETUAL_MOTION = curio("perpetual_motion");
    public static final DeferredItem<ChronoUtilityItem> NON_EUCLIDEAN_CHARM = curio("non_euclidean_charm");
    public static final DeferredItem<ChronoUtilityItem> THE_WEIGHT_OF_TIME = curio("the_weight_of_time");

    private ChronoItemRegistry() {}

    private static DeferredItem<ChronoUtilityItem> curio(String name) {
        return ITEMS.registerItem(name, p -> new ChronoUtilityItem(p.stacksTo(1).rarity(Rarity.EPIC)));
    }

    /**
     * Attaches the items and the component; AxisBlocks and GridBlocks must have queued their block
     * items before the item registry event fires.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
    }
}
