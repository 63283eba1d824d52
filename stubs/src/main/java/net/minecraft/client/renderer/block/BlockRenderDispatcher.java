/*
 * Stand-in for Minecraft 1.21.1's BlockRenderDispatcher, holding only what the mod calls.
 */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** No block models are baked in the stand-in: every state has the empty model and drawing does nothing. */
public class BlockRenderDispatcher {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    public BakedModel getBlockModel(BlockState state) {
        return EMPTY;
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
    }
}
