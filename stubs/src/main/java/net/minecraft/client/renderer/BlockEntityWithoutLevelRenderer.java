/*
 * Stand-in for Minecraft 1.21.1's BlockEntityWithoutLevelRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Custom item renderer base; the plain one draws nothing. */
public class BlockEntityWithoutLevelRenderer {
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }
}
