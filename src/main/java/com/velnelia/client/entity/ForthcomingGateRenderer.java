/*
 * Draws a floating, spinning open book above each gate block entity: the world's game time drives
 * a vertical bob, a spin about Y, a fixed tilt and two page-flip values passed to the book model.
 * Nothing is drawn when there is no level or during a shader-pack shadow pass, and the pose stack
 * is always restored afterwards.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.tesseract.ForthcomingGateVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ForthcomingGateRenderer implements BlockEntityRenderer<ForthcomingGateVisual> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/forthcoming_portal_book.png");
    private final BookModel book;

    public ForthcomingGateRenderer(BlockEntityRendererProvider.Context context) {
        book = new BookModel(context.bakeLayer(ModelLayers.BOOK));
    }

    @Override
    public void render(ForthcomingGateVisual gate, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (gate.getLevel() == null || ShaderPackCompat.isShadowPass()) {
            return;
        }
        // Game time is kept whole as a double, which represents it finely, so every cycle stays
        // continuous; the spin and the page phase are reduced before they narrow to float.
        double time = gate.getLevel().getGameTime() + (double) partialTick;
        pose.pushPose();
        try {
            pose.translate(0.5D, 0.63D + Math.sin(time * 0.08) * 0.075D, 0.5D);
            pose.mulPose(Axis.YP.rotationDegrees((float) (time * 0.9 % 360.0)));
            pose.mulPose(Axis.ZP.rotationDegrees(75.0F));
            pose.scale(1.62F, 1.62F, 1.62F);
            // page repeats every 1/0.043, about 23 ticks. The two flip values are offset by 0.44
            // and stretched so each holds at 0 or 1 for part of the cycle: page 0.5 gives 0.595,
            // and the other gives frac(0.94)*1.75-0.28 = 1.365, clamped to 1.
            float page = (float) (time * 0.043 % 1.0);
            book.setupAnim((float) time, Mth.clamp(page * 1.75F - 0.28F, 0.0F, 1.0F),
                    Mth.clamp(Mth.frac(page + 0.44F) * 1.75F - 0.28F, 0.0F, 1.0F), 0.86F);
            // Packed light FULL_BRIGHT is used instead of the light argument, so the book is drawn
            // fully lit whatever its surroundings.
            book.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), LightTexture.FULL_BRIGHT, overlay, 0xFFFFFFFF);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(ForthcomingGateVisual gate) {
        // Returning true keeps the book drawn even when the block itself is outside the view.
        return true;
    }
}
