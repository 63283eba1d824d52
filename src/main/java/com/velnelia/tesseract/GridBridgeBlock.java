/*
 * Implements a bridge deck that moves through three stages: intact (0), CRACKING and OPEN. A
 * caller runs step on one intact tile, and a random roll weighted by instability decides whether a
 * patch of nearby intact tiles of the same block turns to CRACKING. Each cracked tile schedules
 * its own tick. tick turns CRACKING into OPEN, which has no shapes, and later turns OPEN back into
 * intact once no player overlaps the block.
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A bridge deck that can crumble. The deck first cracks, then opens, and re-forms once no player
 * stands in the gap.
 */
public final class GridBridgeBlock extends TransparentBlock {
    /**
     * Stage 0 is the intact deck and CRACKING is still solid. Only OPEN (2) gives empty collision
     * and outline shapes.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 2);
    public static final BooleanProperty PHASED = BooleanProperty.create("phased");
    public static final int CRACKING = 1;
    public static final int OPEN = 2;

    GridBridgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New placements start intact and unphased. Generation code can set PHASED on the state it
        // places.
        registerDefaultState(defaultBlockState().setValue(STAGE, 0).setValue(PHASED, false));
    }

    /** 0 near the origin, rising to 1 with distance along X. */
    static float instability(int x) {
        // The result is zero up to |x| = 192 and grows linearly to 1 at |x| = 3008. For example,
        // |x| = 1600 gives 1408 / 2816 = 0.5.
        return Math.clamp((Math.abs(x) - 192) / 2816.0F, 0.0F, 1.0F);
    }

    static boolean hasDeck(BlockState state) {
        // The FUTURE_BRIDGE block always counts as deck, whatever its state. A bridge of this
        // class counts while intact or CRACKING and stops counting only when OPEN.
        return state.is(GridBlocks.FUTURE_BRIDGE.get())
                || state.getBlock() instanceof GridBridgeBlock && state.getValue(STAGE) != OPEN;
    }

    static void step(
            ServerLevel level,
            BlockPos tile,
            BlockPos lane,
            Direction along,
            Direction width,
            int epochX,
            boolean goingWest) {
        BlockState state = level.getBlockState(tile);
        // Only an intact bridge tile can start a collapse. Tiles that are cracking or open, and
        // blocks of other classes, end the call here.
        if (!(state.getBlock() instanceof GridBridgeBlock bridge) || state.getValue(STAGE) != 0) {
            return;
        }

        float risk = instability(epochX);
        // Going west raises both the base chance and the slope. At risk 0.5 the chance is 0.22 +
        // 0.24 = 0.46 going west and 0.12 + 0.16 = 0.28 otherwise.
        float chance = goingWest ? 0.22F + 0.48F * risk : 0.12F + 0.32F * risk;
        if (level.random.nextFloat() >= chance) {
            return;
        }

        // Higher risk cracks more rows and gives a shorter warning. Risk 0 gives 1 row and 24
        // ticks, risk 0.5 gives 2 rows and 17 ticks, and risk 1 gives 3 rows and 10 ticks.
        int rows = 1 + Math.round(risk * 2.0F);
        int warning = 10 + Math.round((1.0F - risk) * 14.0F);
        for (int row = 0; row < rows; row++) {
            // Rows are offset from the lane by row - rows/2. Three rows land at -1, 0 and +1; two
            // rows land at -1 and 0.
            BlockPos center = lane.relative(along, row - rows / 2);
            for (int across = -1; across <= 1; across++) {
                BlockPos pos = center.relative(width, across);
                // Positions in unloaded chunks are skipped rather than read.
                if (!level.hasChunkAt(pos)) {
                    continue;
                }

                BlockState neighbour = level.getBlockState(pos);
                // Only tiles of the triggering block that are still intact are cracked, so tiles
                // already in the cycle keep their scheduled ticks.
                if (neighbour.is(bridge) && neighbour.getValue(STAGE) == 0) {
                    level.setBlock(pos, neighbour.setValue(STAGE, CRACKING), Block.UPDATE_CLIENTS);
                    level.scheduleTick(pos, bridge, warning);
                }
            }
        }

        // Break particles mark the first and last cracked rows, at offsets -rows/2 and -rows/2 +
        // rows - 1. Both use the triggering tile's state id.
        BlockPos firstCrack = lane.relative(along, -rows / 2);
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, firstCrack, Block.getId(state));
        if (rows > 1) {
            level.levelEvent(
                    LevelEvent.PARTICLES_DESTROY_BLOCK, firstCrack.relative(along, rows - 1), Block.getId(state));
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE, PHASED);
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only an OPEN tile drops its collision shape, which lets bodies fall through the gap.
        return state.getValue(STAGE) == OPEN ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(STAGE) == OPEN ? Shapes.empty() : super.getShape(state, level, pos, context);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int stage = state.getValue(STAGE);
        if (stage == CRACKING) {
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
            // UPDATE_ALL is used so neighbours, not only clients, see the opening. The re-form
            // check then follows after 120 to 180 ticks.
            level.setBlock(pos, state.setValue(STAGE, OPEN), Block.UPDATE_ALL);
            level.scheduleTick(pos, this, 120 + random.nextInt(61));
            return;
        }

        if (stage == OPEN) {
            // A player overlapping the gap holds it open, and the check is retried every 10 ticks.
            // The deck therefore never re-forms inside a player.
            if (!level.getEntitiesOfClass(Player.class, new AABB(pos)).isEmpty()) {
                level.scheduleTick(pos, this, 10);
                return;
            }

            // Returning to stage 0 makes the tile eligible for step again. A tick at stage 0 does
            // nothing.
            level.setBlock(pos, state.setValue(STAGE, 0), Block.UPDATE_ALL);
        }
    }
}
