/*
 * Stand-in for Minecraft 1.21.1's PistonStructureResolver, holding only what the mod calls.
 */
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Works out what a piston move pushes and destroys: the line of blocks in front of the face, up to
 * 12, ended by air or a replaceable block (destroyed). Unbreakable blocks, block-entity blocks and
 * moving pistons cannot move. The stand-in has no sticky (slime, honey) blocks.
 */
public class PistonStructureResolver {
    private static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final Direction pushDirection;
    private final BlockPos startPos;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** False when the move is blocked or too long. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            if (state.canBeReplaced()) {
                toDestroy.add(pos);
                return true;
            }
            if (state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity() || state.is(Blocks.MOVING_PISTON)
                    || !level.getWorldBorder().isWithinBounds(pos) || level.isOutsideBuildHeight(pos)) return false;
            toPush.add(pos);
            if (toPush.size() > MAX_PUSH_DEPTH) return false;
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }

    public Direction getPushDirection() {
        return pushDirection;
    }
}
