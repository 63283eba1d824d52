/*
 * Stand-in for Minecraft 1.21.1's CropBlock, holding only what the mod calls.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Full-block shape at every age, unlike Minecraft's crops.
 */
public class CropBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    public int getMaxAge() {
        return 7;
    }

    public boolean isMaxAge(BlockState state) {
        return state.getValue(AGE) >= getMaxAge();
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return !isMaxAge(state);
    }

    /** Grows one age step with chance 1/26, or 1/9 on farmland (no light or moisture in the stand-in). */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Minecraft weighs moisture and the eight neighbouring farmland blocks and crops; here
        // farmland below always gives 3.
        float speed = level.getBlockState(pos.below()).is(Blocks.FARMLAND) ? 3.0F : 1.0F;
        if (!isMaxAge(state) && random.nextInt((int) (25.0F / speed) + 1) == 0) {
            level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), UPDATE_CLIENTS);
        }
    }
}
