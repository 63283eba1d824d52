/*
 * Registers the Fourth Axis building blocks, a key item, and the codecs of three chunk generators
 * and one biome source. The blocks come from two helpers. stone gives mineable blocks with a
 * deepslate sound, and mechanism gives unbreakable, copper-sounding ones, each with a fixed light
 * level. A static initializer registers the codecs and a block item for every entry of ALL, so
 * loading the class queues everything. register then attaches the three deferred registers to the
 * mod bus.
 */
package com.velnelia.registry;

import com.velnelia.axis.AxisChunkGenerator;
import com.velnelia.branch.BranchBiomeSource;
import com.velnelia.branch.BranchChunkGenerator;
import com.velnelia.tesseract.GridChunkGenerator;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocks and generator codecs of the Fourth Axis.
 *
 * <p>The stone blocks are mineable, but the six MECHANISMS are
 * unbreakable and blast-proof.
 */
public final class AxisBlocks {

    /**
     * Declared before the block fields, which call stone and mechanism during static
     * initialization and need this register to exist already.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("velnelia");
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "velnelia");
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "velnelia");

    // --- Masonry ------------------------------------------------------------
    public static final DeferredBlock<Block> CHRONOSTONE = stone("axis_chronostone", 3);
    /**
     * The number is the light level, and it is emitted the same in every block state.
     */
    public static final DeferredBlock<Block> CHRONOBRICK = stone("axis_chronobrick", 5);

    // --- Mechanisms ---------------------------------------------------------
    public static final DeferredBlock<Block> ANCHOR = mechanism("axis_anchor", 6);
    public static final DeferredBlock<Block> DIAL = mechanism("axis_dial", 10);
    public static final DeferredBlock<Block> ECHO_PLATE = mechanism("axis_echo_plate", 8);
    public static final DeferredBlock<Block> KEY_SOCKET = mechanism("axis_key_socket", 9);
    /** Mineable like the masonry, not a mechanism. */
    public static final DeferredBlock<Block> RIFT_FRAME = stone("axis_rift_frame", 8);
    /**
     * The second argument is light emission, so both gates glow at 7.
     */
    public static final DeferredBlock<Block> KEY_GATE = mechanism("axis_key_gate", 7);
    public static final DeferredBlock<Block> ECHO_GATE = mechanism("axis_echo_gate", 7);

    /** Single-stack, uncommon key item. */
    public static final Supplier<Item> SLICE_KEY =
            ChronoItemRegistry.ITEMS.registerItem("axis_slice_key",
                    p -> new Item(p.stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * Only blocks in this list get a block item from the static initializer. It is declared before
     * that initializer, so none of its entries is null when the loop runs.
     */
    public static final List<DeferredBlock<Block>> ALL = List.of(
            CHRONOSTONE, CHRONOBRICK, ANCHOR, DIAL, ECHO_PLATE, KEY_SOCKET,
            RIFT_FRAME, KEY_GATE, ECHO_GATE);

    static {
        // The codecs are supplied lazily and read only when the registry event runs the suppliers.
        GENERATORS.register("fourth_axis", () -> AxisChunkGenerator.CODEC);
        GENERATORS.register("tesseract_grid", () -> GridChunkGenerator.CODEC);
        GENERATORS.register("time_branch", () -> BranchChunkGenerator.CODEC);
        // Reuses the id time_branch from the generator line; that is allowed because the two live
        // in different registries.
        BIOME_SOURCES.register("time_branch", () -> BranchBiomeSource.CODEC);
        for (DeferredBlock<Block> block : ALL) {
            // These items go into ChronoItemRegistry.ITEMS, so that register must also be on the
            // bus for the block items to exist.
            ChronoItemRegistry.ITEMS.registerSimpleBlockItem(block);
        }
    }

    /**
     * Holds only static registrations and is never instantiated.
     */
    private AxisBlocks() {}

    private static DeferredBlock<Block> stone(String name, int light) {
        // Hardness 2.8 and resistance 7, and requiring the correct tool means breaking it by hand
        // drops nothing. The light lambda ignores the state, so stone("axis_chronobrick", 5) emits
        // 5 at all times.
        return BLOCKS.registerBlock(name, Block::new,
                BlockBehaviour.Properties.of()
                        .strength(2.8F, 7.0F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.DEEPSLATE)
                        .lightLevel(state -> light));
    }

    /** Unbreakable and blast-proof. */
    private static DeferredBlock<Block> mechanism(String name, int light) {
        // A hardness of -1 makes the block unbreakable in survival, and the huge resistance keeps
        // explosions from destroying it.
        return BLOCKS.registerBlock(name, Block::new,
                BlockBehaviour.Properties.of()
                        .strength(-1.0F, 3_600_000.0F)
                        .sound(SoundType.COPPER)
                        .lightLevel(state -> light));
    }

    /**
     * Call once with the mod event bus during startup. Calling it first initializes this class, so
     * every static registration above is queued before the registers are attached.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        GENERATORS.register(modBus);
        BIOME_SOURCES.register(modBus);
    }
}
