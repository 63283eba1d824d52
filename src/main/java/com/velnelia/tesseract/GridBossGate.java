/*
 * Gate block that picks a boss arena from a three-way past flag: null gives EYE, true gives STASIS
 * and false gives TACHYON. On the server, a right-click hands the player and position to
 * GridBossArenas.use. Only gates with a non-null flag do the rest: being replaced by a different
 * block tells TestBossArenas to forget the arena, and animateTick drifts particles above the gate.
 */
package com.velnelia.tesseract;

import com.velnelia.registry.ChronoParticleRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

class GridBossGate extends Block {
	/**
	 * Holds null, true or false; arena() maps it, and the removal and particle code skip the null
	 * case.
	 */
	private final Boolean past;

	GridBossGate(BlockBehaviour.Properties properties) {
		this(properties, null);
	}

	GridBossGate(BlockBehaviour.Properties properties, Boolean past) {
		super(properties);
		this.past = past;
	}

	GridBossArenas.Arena arena() {
		return past == null ? GridBossArenas.Arena.EYE :
				past ? GridBossArenas.Arena.STASIS : GridBossArenas.Arena.TACHYON;
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos,
			BlockState replacement, boolean moving) {
		// forget the test arena once the gate is replaced by a different block
		if (past != null && replacement.getBlock() != this && level instanceof ServerLevel server) {
			TestBossArenas.forget(server, pos, arena());
		}
		super.onRemove(state, level, pos, replacement, moving);
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// The coin flip means that, on average, half of the animation ticks spawn a particle.
		if (past == null || random.nextInt(2) != 0) return;
		double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.58;
		double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.58;
		// Particles start 0.68 up and within 0.29 of the center. Sand grains sink at 0.035 per
		// tick, and wisps rise at 0.023.
		level.addParticle((past ? ChronoParticleRegistry.TEMPORAL_SAND_GRAIN
						: ChronoParticleRegistry.TEMPORAL_WISP).get(),
				x, pos.getY() + 0.68, z, 0, past ? -0.035 : 0.023, 0);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// The client reports SUCCESS at once. The server consumes the click only when
		// GridBossArenas.use returns true, and otherwise passes it on to normal handling.
		if (level.isClientSide) return InteractionResult.SUCCESS;
		return player instanceof ServerPlayer serverPlayer && GridBossArenas.use(serverPlayer, pos)
				? InteractionResult.CONSUME : InteractionResult.PASS;
	}
}
