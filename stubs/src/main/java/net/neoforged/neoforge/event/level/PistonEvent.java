/*
 * Stand-in for NeoForge 21.1's PistonEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    /** The block in front of the piston face. */
    public BlockPos getFaceOffsetPos() {
        return getPos().relative(direction);
    }

    /** A resolver for the blocks this move would push or destroy; null off a real Level. */
    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level
                ? new PistonStructureResolver(level, getPos(), direction, moveType == PistonMoveType.EXTEND) : null;
    }

    /** Posted before a piston moves; cancelling stops it. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }

    public enum PistonMoveType {
        EXTEND, RETRACT
    }
}
