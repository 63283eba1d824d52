/*
 * Stand-in for Minecraft 1.21.1's BakedModel, holding only what the mod calls.
 */
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

@FunctionalInterface
public interface BakedModel {
    /** side null gives the quads that are never culled. */
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    /** NeoForge: the chunk layers the model draws into; none unless a model says otherwise. */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.none();
    }
}
