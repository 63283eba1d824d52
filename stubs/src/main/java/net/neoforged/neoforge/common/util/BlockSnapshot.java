/*
 * Stand-in for NeoForge 21.1's BlockSnapshot, holding only what the mod calls.
 */
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A position in a level whose block is being changed. */
public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;

    private BlockSnapshot(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state now in the level. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }
}
