/*
 * Stand-in for Minecraft 1.21.1's LevelAccessor, holding only what the mod calls.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends LevelReader {
    LevelTicks<Block> getBlockTicks();

    long getGameTime();

    default void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        // Both overloads pass 0 as the sub-tick order, where the game passes nextSubTickCount(), a
        // rising counter.
        getBlockTicks().schedule(new ScheduledTick<>(block, pos.immutable(), getGameTime() + delay, priority, 0));
    }

    default void scheduleTick(BlockPos pos, Block block, int delay) {
        getBlockTicks().schedule(new ScheduledTick<>(block, pos.immutable(), getGameTime() + delay, TickPriority.NORMAL, 0));
    }
}
