/*
 * Overrides the two scheduleTick defaults of LevelAccessor inside Level. Both overloads pass their
 * delay through one adjustment before handing it to the default implementation.
 */
package com.velnelia.mixin;

import com.velnelia.temporal.ChronalRates;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.ticks.TickPriority;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Stretches scheduled block tick delays on the server by the local {@link ChronalRates} block
 * rate, rounding up and never going below one tick.
 */
@Mixin(Level.class)
public abstract class ChronalScheduledTickMixin implements LevelAccessor {

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        LevelAccessor.super.scheduleTick(pos, block, velnelia$adjust(pos, delay), priority);
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        LevelAccessor.super.scheduleTick(pos, block, velnelia$adjust(pos, delay));
    }

    private int velnelia$adjust(BlockPos pos, int delay) {
        // Non-positive delays and client levels pass through unchanged.
        if (delay <= 0 || !(((Object) this) instanceof ServerLevel level)) return delay;
        // The delay is divided by the rate and rounded up: delay 5 at rate 2 gives 3, and at rate
        // 0.5 gives 10. The max keeps the result at 1 or more.
        return Math.max(1, (int) Math.ceil(delay / ChronalRates.blockRate(level, pos)));
    }
}
