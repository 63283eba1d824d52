/*
 * Declares every block and block-entity type of the grid as deferred entries, built from a few
 * shared property presets, and attaches them to the mod event bus. Blocks go into BLOCKS and types
 * into ENTITIES. The type suppliers call the blocks' get() only inside their lambdas, so they
 * resolve once the blocks exist. register queues block items for ITEMS and the two remaining
 * bridges, and maps retired ids to current entries. Only after that does it attach both registers
 * to the bus. cacheType widens the vanilla shulker box type, and coreKind sorts a state into
 * stasis core, tachyon core or neither.
 */
package com.velnelia.tesseract;

import com.velnelia.registry.ChronoItemRegistry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GridBlocks {
	/**
	 * Both registers use the velnelia namespace, so every name here becomes a velnelia id.
	 */
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("velnelia");
	private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "velnelia");

	public static final DeferredBlock<GridFrameBlock> FRAME = BLOCKS.registerBlock(
			"chronal_frame", GridFrameBlock::new, glowing(12));
	/**
	 * glowing sets strength 3/9 first and the later strength call replaces it. This block
	 * therefore takes 50 hardness and 1200 blast resistance, and drops only with the right tool.
	 */
	public static final DeferredBlock<GridExtremeBlock> SOLID_STASIS = BLOCKS.registerBlock(
			"solid_stasis_block", properties -> new GridExtremeBlock(properties, true),
			glowing(10).strength(50, 1200).requiresCorrectToolForDrops());
	/**
	 * Besides a higher light level and lower hardness than solid stasis, it adds 0.98 friction,
	 * the slipperiness vanilla gives ice, and passes false instead of true.
	 */
	public static final DeferredBlock<GridExtremeBlock> SOLID_TACHYON = BLOCKS.registerBlock(
			"solid_tachyon_block", properties -> new GridExtremeBlock(properties, false),
			glowing(15).strength(32, 1200).friction(0.98F).requiresCorrectToolForDrops());
	/**
	 * Hardness -1 makes a block unbreakable in survival, and 3,600,000 resistance keeps explosions
	 * from removing it. The same pair recurs on every fixed structure block below.
	 */
	public static final DeferredBlock<Block> STASIS_BOUNDARY = BLOCKS.registerBlock(
			"stasis_boundary", Block::new,
			glowing(10).strength(-1, 3_600_000));
	public static final DeferredBlock<Block> PRIMEVAL_CHRONAL = BLOCKS.registerBlock(
			"primeval_chronal_block", PrimevalTile::new,
			glowing(12).strength(-1, 3_600_000).noLootTable());
	public static final DeferredBlock<Block> PRIMEVAL_GLASS = BLOCKS.registerBlock(
			"primeval_glass", properties -> new PrimevalTile(properties, true),
			glowing(11).noOcclusion().strength(-1, 3_600_000).noLootTable());
	public static final DeferredBlock<Block> PRIMEVAL_SHELL_GLASS = BLOCKS.registerBlock(
			"primeval_shell_glass", properties -> new PrimevalTile(properties, true),
			glowing(11).sound(SoundType.GLASS)
					.noOcclusion().strength(-1, 3_600_000).noLootTable());
	public static final DeferredBlock<Block> PRIMEVAL_BOUNDARY = BLOCKS.registerBlock(
			"primeval_stasis_boundary", Block::new,
			glowing(10).strength(-1, 3_600_000).noLootTable());
	public static final DeferredBlock<Block> PRIMEVAL_VICTORY_SAND = BLOCKS.registerBlock(
			"primeval_victory_sand", Block::new,
			BlockBehaviour.Properties.ofFullCopy(Blocks.SAND).noLootTable());
	public static final DeferredBlock<Block> PRIMEVAL_ANVIL = BLOCKS.registerBlock(
			"primeval_anvil", Block::new,
			glowing(11).noOcclusion().noLootTable());
	public static final DeferredBlock<Block> TACHYON_BOUNDARY = BLOCKS.registerBlock(
			"tachyon_boundary", Block::new,
			glowing(15).strength(-1, 3_600_000).friction(0.98F));
	public static final DeferredBlock<ChronoGlass> GLASS = BLOCKS.registerBlock(
			"chrono_glass", ChronoGlass::new,
			BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()
					.sound(SoundType.GLASS)
					.lightLevel(state -> state.getValue(ChronoGlass.LIT) ? 7 : 0));
	public static final DeferredBlock<GridFieldBlock> FIELD = BLOCKS.registerBlock(
			"future_field", GridFieldBlock::new,
			BlockBehaviour.Properties.of().strength(-1, 3_600_000)
					.noCollission().noOcclusion().lightLevel(state -> 4));
	public static final DeferredBlock<ShulkerBoxBlock> CHRONAL_CACHE = BLOCKS.registerBlock(
			"chronal_cache", properties -> new ShulkerBoxBlock(null, properties),
			BlockBehaviour.Properties.ofFullCopy(Blocks.SHULKER_BOX).noLootTable()
					.strength(-1, 3_600_000));
	// shows the contents of the next node along
	public static final DeferredBlock<WindowBlock> WINDOW = BLOCKS.registerBlock(
			"future_window", WindowBlock::new,
			BlockBehaviour.Properties.of().strength(-1, 3_600_000).noCollission().noOcclusion());
	public static final DeferredBlock<EyeGrateBlock> EYE_GRATE = BLOCKS.registerBlock(
			"eye_grate", EyeGrateBlock::new,
			BlockBehaviour.Properties.of().strength(-1, 3_600_000).noOcclusion().noLootTable()
					.sound(SoundType.CHAIN).lightLevel(state -> 6));
	public static final DeferredBlock<GridBossGate> BOSS_GATE = BLOCKS.registerBlock(
			"tesseract_boss_gate", GridBossGate::new,
			glowing(13).strength(-1, 3_600_000));
	public static final DeferredBlock<GridBossGate> PRIMEVAL_GATE =
			BLOCKS.registerBlock("primeval_gate", AnimatedPrimevalGate::new, entranceProperties());
	public static final DeferredBlock<GridBossGate> FORTHCOMING_GATE =
			BLOCKS.registerBlock("forthcoming_gate", AnimatedForthcomingGate::new, entranceProperties());
	public static final DeferredBlock<BranchGateBlock> PAST_BRANCH_GATE = BLOCKS.registerBlock(
			"past_branch_gate", properties -> new BranchGateBlock(properties, true),
			glowing(12).strength(-1, 3_600_000).noLootTable());
	public static final DeferredBlock<BranchGateBlock> FUTURE_BRANCH_GATE = BLOCKS.registerBlock(
			"future_branch_gate", properties -> new BranchGateBlock(properties, false),
			glowing(12).strength(-1, 3_600_000).noLootTable());
	public static final DeferredBlock<Block> FORTHCOMING_MIRROR = BLOCKS.registerBlock(
			"forthcoming_mirror", Block::new,
			glowing(7).strength(-1, 3_600_000).noLootTable());
	public static final DeferredBlock<Block> FORTHCOMING_BOOKS = BLOCKS.registerBlock(
			"forthcoming_books", Block::new,
			glowing(7).strength(-1, 3_600_000).noLootTable().sound(SoundType.WOOD));
	public static final DeferredBlock<Block> FORTHCOMING_BOOK_PILE = BLOCKS.registerBlock(
			"forthcoming_book_pile", Block::new,
			glowing(7).noCollission().noOcclusion().strength(-1, 3_600_000)
					.noLootTable().sound(SoundType.WOOD));
	/**
	 * build(null) passes no data-fixer type, and the block is fetched with get() only when the
	 * supplier runs, after BLOCKS has registered.
	 */
	public static final Supplier<BlockEntityType<ForthcomingGateVisual>> FORTHCOMING_GATE_VISUAL =
			ENTITIES.register("forthcoming_gate_visual", () -> BlockEntityType.Builder
					.of(ForthcomingGateVisual::new, FORTHCOMING_GATE.get()).build(null));
	public static final Supplier<BlockEntityType<PrimevalGateVisual>> PRIMEVAL_GATE_VISUAL =
			ENTITIES.register("primeval_gate_visual", () -> BlockEntityType.Builder
					.of(PrimevalGateVisual::new, PRIMEVAL_GATE.get()).build(null));
	public static final Supplier<BlockEntityType<FutureWindow>> WINDOW_TYPE =
			ENTITIES.register("future_window", () -> BlockEntityType.Builder
					.of(FutureWindow::new, WINDOW.get()).build(null));

	public static final DeferredBlock<GridBridgeBlock> PAST_BRIDGE = BLOCKS.registerBlock(
			"past_bridge_glass", GridBridgeBlock::new, unstableBridgeProperties());
	/**
	 * The future bridge is a plain TransparentBlock with constant light 11. The other three
	 * bridges are GridBridgeBlock with stage-dependent light.
	 */
	public static final DeferredBlock<TransparentBlock> FUTURE_BRIDGE = bridge("future_bridge_glass");
	public static final DeferredBlock<GridBridgeBlock> TIME_BRIDGE = BLOCKS.registerBlock(
			"time_bridge_glass", GridBridgeBlock::new, unstableBridgeProperties());
	public static final DeferredBlock<GridBridgeBlock> PRESENT_BRIDGE = BLOCKS.registerBlock(
			"present_bridge_glass", GridBridgeBlock::new, unstableBridgeProperties());
	public static final DeferredBlock<GridPortalLedge> PORTAL_LEDGE =
			BLOCKS.registerBlock("portal_ledge", GridPortalLedge::new, bridgeProperties()
					.dynamicShape().lightLevel(state -> 9));

	public static final DeferredBlock<Block> STASIS_CORE = BLOCKS.registerBlock(
			"stasis_core", GridCoreBlock::new,
			glowing(13).noOcclusion().strength(9, 1200)
					.requiresCorrectToolForDrops());
	public static final DeferredBlock<Block> TACHYON_CORE = BLOCKS.registerBlock(
			"tachyon_core", GridCoreBlock::new,
			glowing(15).noOcclusion().strength(9, 1200)
					.requiresCorrectToolForDrops());
	/**
	 * One block-entity type serves both core blocks, and coreKind tells them apart.
	 */
	public static final Supplier<BlockEntityType<GridCoreGlow>> CORE_TYPE =
			ENTITIES.register("grid_core",
					() -> BlockEntityType.Builder.of(GridCoreGlow::new,
							STASIS_CORE.get(), TACHYON_CORE.get()).build(null));

	// blocks that get a plain BlockItem in register
	public static final List<DeferredBlock<? extends Block>> ITEMS = List.of(
			FRAME, GLASS, FIELD, SOLID_STASIS, SOLID_TACHYON,
			TIME_BRIDGE, PRESENT_BRIDGE, STASIS_CORE, TACHYON_CORE,
			PRIMEVAL_GATE, PRIMEVAL_CHRONAL, PRIMEVAL_GLASS, PRIMEVAL_SHELL_GLASS,
			PRIMEVAL_BOUNDARY, PRIMEVAL_VICTORY_SAND, PRIMEVAL_ANVIL,
			FORTHCOMING_GATE, FORTHCOMING_MIRROR, FORTHCOMING_BOOKS,
			FORTHCOMING_BOOK_PILE);

	private static DeferredBlock<TransparentBlock> bridge(String id) {
		return BLOCKS.registerBlock(id, TransparentBlock::new, bridgeProperties());
	}

	private static BlockBehaviour.Properties bridgeProperties() {
		// Every bridge is glass at strength 0.3 that gives light 11 and always renders emissive.
		return BlockBehaviour.Properties.of().noOcclusion().strength(0.3F)
				.sound(SoundType.GLASS).lightLevel(state -> 11)
				.emissiveRendering((state, level, pos) -> true);
	}

	private static BlockBehaviour.Properties unstableBridgeProperties() {
		// This second lightLevel call replaces the preset one: an OPEN bridge gives no light, and
		// every other stage gives 11.
		return bridgeProperties().lightLevel(state ->
				state.getValue(GridBridgeBlock.STAGE) == GridBridgeBlock.OPEN ? 0 : 11);
	}

	private static BlockBehaviour.Properties entranceProperties() {
		// The preset gives no collision, no occlusion, unbreakable strength, light 15 and no loot
		// table, and it is shared by the primeval and forthcoming entrance gates.
		return glowing(15).noCollission().noOcclusion()
				.strength(-1, 3_600_000).noLootTable();
	}

	private static BlockBehaviour.Properties glowing(int light) {
		// The base preset sets strength 3/9, copper sound, a fixed light level and emissive
		// rendering. Callers chain more setters, and a later strength or lightLevel call replaces
		// the one set here.
		return BlockBehaviour.Properties.of().strength(3.0F, 9.0F).sound(SoundType.COPPER)
				.lightLevel(state -> light)
				.emissiveRendering((state, level, pos) -> true);
	}

	public static int coreKind(BlockState state) {
		// Returns 1 for a stasis core, 2 for a tachyon core and 0 for any other state; a frame,
		// for example, gives 0.
		if (state.is(STASIS_CORE.get())) return 1;
		return state.is(TACHYON_CORE.get()) ? 2 : 0;
	}

	public static void register(IEventBus bus) {
		// the old tier_panel id resolves to chrono glass
		BLOCKS.addAlias(ResourceLocation.fromNamespaceAndPath(
				"velnelia", "tier_panel"), GLASS.getId());
		// Items are queued on ChronoItemRegistry.ITEMS before the block register is attached to
		// the bus.
		for (var item : ITEMS) ChronoItemRegistry.ITEMS.registerSimpleBlockItem(item);
		ChronoItemRegistry.ITEMS.registerSimpleBlockItem(PAST_BRIDGE);
		ChronoItemRegistry.ITEMS.registerSimpleBlockItem(FUTURE_BRIDGE);
		// former frame ids map to the current frame, as block and as item
		for (String formerName : List.of("brass_frame", "present_frame", "future_frame")) {
			ResourceLocation formerId = ResourceLocation.fromNamespaceAndPath("velnelia", formerName);
			BLOCKS.addAlias(formerId, FRAME.getId());
			ChronoItemRegistry.ITEMS.addAlias(formerId, FRAME.getId());
		}
		// Attaching to the bus is what makes the declared entries register when the registry event
		// fires.
		BLOCKS.register(bus);
		ENTITIES.register(bus);
	}

	/**
	 * CHRONAL_CACHE is a ShulkerBoxBlock, and its block entity is of the vanilla shulker type, so
	 * that type's set of valid blocks has to include it.
	 */
	public static void cacheType(BlockEntityTypeAddBlocksEvent event) {
		// lets the vanilla shulker box block entity type accept the cache block
		event.modify(BlockEntityType.SHULKER_BOX, CHRONAL_CACHE.get());
	}
}
