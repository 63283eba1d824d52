/*
 * Stand-in for Minecraft 1.21.1's BlockEntityRendererProvider, holding only what the mod calls.
 */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        private final BlockRenderDispatcher blockRenderDispatcher;

        public Context(BlockRenderDispatcher blockRenderDispatcher) {
            this.blockRenderDispatcher = blockRenderDispatcher;
        }

        public BlockRenderDispatcher getBlockRenderDispatcher() {
            return blockRenderDispatcher;
        }

        /**
         * This returns a fresh empty part whatever the layer, unlike Minecraft, which bakes the
         * layer's registered definition.
         */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return new ModelPart();
        }
    }
}
