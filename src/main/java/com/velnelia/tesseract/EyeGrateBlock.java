/*
 * A short-lived bar block whose shape is a thin plate, a cross of plates, or a stepped diagonal,
 * and which damages players who touch or hit it. The block state picks the shape: a nonzero SLOPE
 * selects a precomputed diagonal, and otherwise AXIS and CROSS pick one or two plates. Each
 * freshly placed bar removes itself 74 ticks later, and every bite passes through a single
 * per-player cooldown kept in persistent data.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Shape and damage of one bar in the Eye's chains.
public final class EyeGrateBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public static final IntegerProperty SLOPE = IntegerProperty.create("slope", 0, 2);
    public static final IntegerProperty CROSS = IntegerProperty.create("cross", 0, 3);

    /**
     * Indexed by axis ordinal and SLOPE - 1, and filled once by the static block below.
     */
    private static final VoxelShape[][] DIAGONALS = new VoxelShape[3][2];
    private static final VoxelShape X = box(6, 0, 0, 10, 16, 16);
    private static final VoxelShape Y = box(0, 6, 0, 16, 10, 16);
    private static final VoxelShape Z = box(0, 0, 6, 16, 16, 10);

    static {
        for (Direction.Axis axis : Direction.Axis.values())
            for (int slope = 0; slope < 2; slope++) {
                VoxelShape shape = Shapes.empty();
                for (int i = 0; i < 8; i++) {
                    // Each diagonal is made of eight 2-pixel steps: u climbs 0, 2, …, 14 while v
                    // runs with it (slope 0) or against it (slope 1), and each slice spans v-1 to
                    // v+3 clamped to 0–16. For slope 0, step 0 covers 0–3 and step 7 covers 13–16;
                    // slope 1 reverses that order.
                    int u = 2 * i, v = slope == 0 ? u : 14 - u;
                    int lo = Math.max(0, v - 1), hi = Math.min(16, v + 3);
                    // Every slice runs the full length of the named axis, so the staircase climbs
                    // across the other two.
                    VoxelShape slice = switch (axis) {
                        case X -> box(0, u, lo, 16, u + 2, hi);
                        case Y -> box(u, 0, lo, u + 2, 16, hi);
                        case Z -> box(u, lo, 0, u + 2, hi, 16);
                    };
                    shape = Shapes.or(shape, slice);
                }
                // The union of eight boxes is merged once here, and getShape returns the stored
                // result.
                DIAGONALS[axis.ordinal()][slope] = shape.optimize();
            }
    }

    private static final ResourceKey<DamageType> CHAIN_DAMAGE = ResourceKey.create(
        Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("velnelia", "tesseract_chain"));

    EyeGrateBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, SLOPE, CROSS);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        int slope = state.getValue(SLOPE);
        // A nonzero SLOPE takes precedence, and CROSS is ignored.
        if (slope != 0) return DIAGONALS[state.getValue(AXIS).ordinal()][slope - 1];
        VoxelShape primary = plane(state.getValue(AXIS));
        int cross = state.getValue(CROSS);
        // CROSS values 1 to 3 add the plate of axis X, Y or Z; when that axis equals AXIS, the
        // union adds nothing.
        return cross == 0 ? primary : Shapes.or(primary, plane(Direction.Axis.values()[cross - 1]));
    }

    private static VoxelShape plane(Direction.Axis axis) {
        return switch (axis) {
            case X -> X;
            case Y -> Y;
            case Z -> Z;
        };
    }

    @Override protected void onPlace(BlockState state, Level level, BlockPos pos,
                                   BlockState old, boolean moved) {
        // Only a fresh placement starts the 74-tick timer; a state change of an existing bar keeps
        // its original removal time.
        if (!level.isClientSide && !old.is(this)) level.scheduleTick(pos, this, 74);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.removeBlock(pos, false);
    }

    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // The player's box, grown by 0.055 and moved into block-local coordinates, has to meet the
        // actual bar shape, so standing in the empty part of the cell does no damage.
        VoxelShape nearby = Shapes.create(player.getBoundingBox().inflate(0.055).move(-pos.getX(), -pos.getY(), -pos.getZ()));
        if (Shapes.joinIsNotEmpty(nearby, getShape(state, level, pos, CollisionContext.empty()), BooleanOp.AND)) bite(player);
    }

    @Override protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        // Hitting the bar also bites, under the same cooldown.
        if (player instanceof ServerPlayer serverPlayer) bite(serverPlayer);
    }

    private static void bite(ServerPlayer player) {
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) return;
        long now = player.level().getGameTime();
        CompoundTag persisted = player.getPersistentData();
        // A missing key reads as 0, so the first bite passes; after a hit lands, the next one
        // waits 20 ticks.
        if (now < persisted.getLong("velnelia.chain_next_hit")) return;
        // Throws if the tesseract_chain damage type is not registered.
        Holder.Reference<DamageType> type = player.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolderOrThrow(CHAIN_DAMAGE);
        // The cooldown starts only when hurt reports that the damage landed, so a refused hit lets
        // the next contact try again.
        if (player.hurt(new DamageSource(type), 10.0F))
            persisted.putLong("velnelia.chain_next_hit", now + 20L);
    }
}
