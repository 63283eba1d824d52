/*
 * Ties mining of this block outside creative mode to time dilation fields. A field qualifies when
 * it is alive, intersects the block and has isAccelerating equal to the stasis flag.
 * getDestroyProgress yields zero progress without a qualifying field, and the listener added by
 * register cancels non-creative breaks when the same check fails. Non-stasis blocks also give off
 * rising particles.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.TimeDilationFieldEntity;
import com.velnelia.registry.ChronoParticleRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A block that, outside creative mode, can only be mined inside a time dilation field of the matching kind. */
public final class GridExtremeBlock extends Block {
    /**
     * The flag selects which field kind allows mining, and whether particles appear.
     */
    private final boolean stasis;

    public GridExtremeBlock(BlockBehaviour.Properties properties, boolean stasis) {
        super(properties);
        this.stasis = stasis;
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (!player.isCreative() && !canMine(player.level(), pos)) {
            return 0.0F;
        }
        // When mining is allowed, progress is doubled: a base 0.05 per tick becomes 0.1.
        return super.getDestroyProgress(state, player, level, pos) * 2.0F;
    }

    private boolean canMine(Level level, BlockPos pos) {
        AABB block = new AABB(pos);
        // Only fields whose boxes reach within 9 blocks of the block are examined. intersects then
        // decides whether each one actually overlaps the block.
        return !level.getEntitiesOfClass(
                        TimeDilationFieldEntity.class,
                        block.inflate(9.0),
                        field -> field.isAlive() && field.isAccelerating() == stasis && field.intersects(block))
                .isEmpty();
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles appear on about 1 in 11 calls, only with air above. They spawn just above the
        // top face, drifting up 0.045 with sideways motion within ±0.05.
        if (!stasis && random.nextInt(11) == 0 && level.isEmptyBlock(pos.above())) {
            level.addParticle(
                    ChronoParticleRegistry.NEEDLE_WAKE.get(),
                    pos.getX() + random.nextDouble(),
                    pos.getY() + 1.06D,
                    pos.getZ() + random.nextDouble(),
                    (random.nextDouble() - 0.5D) * 0.1D,
                    0.045D,
                    (random.nextDouble() - 0.5D) * 0.1D);
        }
    }

    public static void register(IEventBus bus) {
        // A non-creative break is cancelled whenever canMine fails in the player's level.
        bus.addListener(BlockEvent.BreakEvent.class, event -> {
            Block block = event.getState().getBlock();
            if (block instanceof GridExtremeBlock extreme
                    && !event.getPlayer().isCreative()
                    && !extreme.canMine(event.getPlayer().level(), event.getPos())) {
                event.setCanceled(true);
            }
        });
    }
}
