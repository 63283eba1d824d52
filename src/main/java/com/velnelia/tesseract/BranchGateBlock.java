/*
 * A gate block whose state carries a branch shape, which defaults to forest. Using it without an
 * item hands the decision to BranchTravel.use on the server. On the client it spawns particles
 * that circle the gate, and their kind depends on whether the gate belongs to the past or the
 * future.
 */
package com.velnelia.tesseract;

import com.velnelia.branch.BranchRecipe;
import com.velnelia.registry.ChronoParticleRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Gate into a branch floor, or out of one; using it hands off to {@link BranchTravel}. */
public final class BranchGateBlock extends Block {
    public static final EnumProperty<BranchRecipe.Shape> SHAPE =
            EnumProperty.create("shape", BranchRecipe.Shape.class);

    /**
     * Set at construction; it only picks which particle animateTick uses.
     */
    private final boolean past;

    BranchGateBlock(BlockBehaviour.Properties props, boolean past) {
        super(props);
        this.past = past;
        registerDefaultState(forestState());
    }

    private BlockState forestState() {
        return defaultBlockState().setValue(SHAPE, BranchRecipe.Shape.FOREST);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client reports success at once without deciding anything. Only the server asks
        // BranchTravel, and a false answer or a player that is not a ServerPlayer yields PASS.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        return player instanceof ServerPlayer sp && BranchTravel.use(sp, pos)
                ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        var particle = past
                ? ChronoParticleRegistry.TEMPORAL_SAND_GRAIN.get() : ChronoParticleRegistry.TEMPORAL_WISP.get();
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Particles start on a ring 0.50 to 0.85 blocks from the block's centre, at 0.45 to 1.10
        // blocks above its base.
        double radius = 0.50 + random.nextDouble() * 0.35;
        // The velocity (-sin, cos) is at right angles to the offset (cos, sin), so each particle
        // drifts around the gate while rising 0.018 per tick; at angle 0 it sits on the +x side
        // and moves toward +z at 0.027.
        level.addParticle(particle, pos.getX() + 0.5 + Math.cos(angle) * radius,
                pos.getY() + 0.45 + random.nextDouble() * 0.65, pos.getZ() + 0.5 + Math.sin(angle) * radius,
                -Math.sin(angle) * 0.027, 0.018, Math.cos(angle) * 0.027);
    }
}
