/*
 * A glass ledge left at the portal openings of older depth rooms. It has no state of its own: the
 * room face it leans against follows from its position relative to its room's centre, so its
 * shape, a half-block slab against that face, is worked out per position (the block is
 * registered with a dynamic shape).
 */
package com.velnelia.tesseract;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ledge of a portal opening; its slab lies against the room face it belongs to. */
public final class GridPortalLedge extends Block {
    /**
     * One slab per support face, indexed by Direction ordinal (down, up, north, south, west, east).
     */
    private static final VoxelShape[] SLABS = {
            box(0, 0, 0, 16, 8, 16), box(0, 8, 0, 16, 16, 16),
            box(0, 0, 0, 16, 16, 8), box(0, 0, 8, 16, 16, 16),
            box(0, 0, 0, 8, 16, 16), box(8, 0, 0, 16, 16, 16)};

    public GridPortalLedge(Properties properties) {
        super(properties);
    }

    /**
     * The room face the ledge at pos leans against: the dominant axis of its offset from the room
     * centre, pointing outward. A ledge 7 blocks below the centre is supported DOWN, so its inside
     * is UP.
     */
    public static Direction support(BlockPos pos) {
        BlockPos local = pos.subtract(GridSpace.center(pos));
        return Direction.getNearest(local.getX(), local.getY(), local.getZ());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SLABS[support(pos).ordinal()];
    }
}
