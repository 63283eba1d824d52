/*
 * Stand-in for Minecraft 1.21.1's Block, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    /** Every block state ever made, indexed by its numeric id. */
    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        synchronized (STATES) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                // Ids follow the order blocks are built in, and blocks that are never registered
                // get ids too, while the game numbers states only after registration, in registry
                // order.
                STATE_IDS.put(state, STATES.size());
                STATES.add(state);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    public static int getId(BlockState state) {
        Integer id = state == null ? null : STATE_IDS.get(state);
        return id == null ? 0 : id;
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static Block byItem(Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    /** Sixteenths of a block, as models write them. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16, minY / 16, minZ / 16, maxX / 16, maxY / 16, maxZ / 16);
    }

    /** Lifts entities standing inside the new state's collision shape on top of it, then returns the new state. */
    public static BlockState pushEntitiesUp(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos) {
        // oldState is ignored, so the whole new collision shape counts, whereas the game lifts
        // entities only out of the part of the new shape that the old state's shape lacked.
        VoxelShape shape = newState.getCollisionShape(level, pos).move(pos.getX(), pos.getY(), pos.getZ());
        // An accessor that is not a Level lifts nobody here, while the game queries entities on
        // any LevelAccessor.
        if (shape.isEmpty() || !(level instanceof Level world)) return newState;
        for (Entity entity : world.getEntities(null, shape.bounds())) {
            double lift = Shapes.collide(Direction.Axis.Y, entity.getBoundingBox().move(0.0, 1.0, 0.0), List.of(shape), -1.0);
            entity.setPos(entity.getX(), entity.getY() + 1.0 + lift, entity.getZ());
        }
        return newState;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance();
    }

    /** What breaking the state yields: the block's own item unless it has no loot table (the stand-in rolls no loot tables). */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // The tool is ignored and no loot table is rolled, so stone yields stone here, where the
        // game's loot table gives cobblestone unless Silk Touch is used.
        Item item = state.getBlock().asItem();
        return state.getBlock().properties.hasLootTable() && item != Items.AIR ? List.of(new ItemStack(item)) : List.of();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public float getFriction() {
        return friction;
    }

    public float getFriction(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return getFriction();
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
