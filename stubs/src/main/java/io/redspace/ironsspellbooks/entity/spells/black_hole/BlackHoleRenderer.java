/*
 * Stand-in for Iron's Spells's BlackHoleRenderer, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.entity.spells.black_hole;

import com.mojang.blaze3d.vertex.PoseStack;
import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing; it takes the swirl render type and moves the pose to the sphere's centre and rim as the real one does. */
public class BlackHoleRenderer extends EntityRenderer<BlackHole> {
    private static final ResourceLocation TEXTURE = IronsSpellbooks.id("textures/entity/black_hole/black_hole.png");

    public BlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(BlackHole hole, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        float radius = hole.getRadius();
        poseStack.translate(0.0, hole.getBbHeight() * 0.5, 0.0);
        RenderType swirl = RenderType.energySwirl(TEXTURE, 0.0F, (hole.tickCount + partialTick) * 0.01F);
        buffers.getBuffer(swirl);
        poseStack.translate(0.0, radius * 0.25, 0.0);
        poseStack.popPose();
        super.render(hole, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(BlackHole hole) {
        return TEXTURE;
    }
}
