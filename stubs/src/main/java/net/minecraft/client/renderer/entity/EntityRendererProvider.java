/*
 * Stand-in for Minecraft 1.21.1's EntityRendererProvider, holding only what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ModelManager modelManager;

        public Context(EntityRenderDispatcher entityRenderDispatcher, BlockRenderDispatcher blockRenderDispatcher,
                ItemInHandRenderer itemInHandRenderer, ModelManager modelManager) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public BlockRenderDispatcher getBlockRenderDispatcher() {
            return blockRenderDispatcher;
        }

        public ItemInHandRenderer getItemInHandRenderer() {
            return itemInHandRenderer;
        }

        public ModelManager getModelManager() {
            return modelManager;
        }

        /** No layer definitions are loaded: the baked root has no cubes (see ModelPart). */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            // Any layer gives a new empty part here, while the game bakes the layer's registered
            // definition and throws for a layer that has none.
            return new ModelPart();
        }
    }
}
