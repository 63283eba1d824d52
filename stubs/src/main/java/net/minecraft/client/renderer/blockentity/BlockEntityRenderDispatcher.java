/*
 * Stand-in for Minecraft 1.21.1's BlockEntityRenderDispatcher, holding only what the mod calls.
 */
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** One renderer per block-entity type, built from its registered provider on first use. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final BlockEntityRendererProvider.Context context;

    public BlockEntityRenderDispatcher(BlockRenderDispatcher blocks) {
        this.context = new BlockEntityRendererProvider.Context(blocks);
    }

    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** Null when no renderer is registered for the block entity's type. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRendererProvider<?> provider = providers.get(type);
        if (provider == null) return null;
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(type, t -> provider.create(context));
    }
}
