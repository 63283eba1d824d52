/*
 * Stand-in for Minecraft 1.21.1's BlockEntityRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay);

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    /** NeoForge's culling box: the block's own cube. */
    default AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(blockEntity.getBlockPos());
    }
}
