/*
 * Draws each page entity as a camera-facing sheet that spins and wobbles, made of two textured
 * quads meeting at a vertical seam. render sets the pose from the entity's age and id. drawSheet
 * then splits the sheet into left and right halves, and strip writes four fully lit vertices for
 * each half with a unit normal tilted by that half's fold.
 */
package com.velnelia.client.entity;

import com.velnelia.entity.ForthcomingPageEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class ForthcomingPageRenderer extends EntityRenderer<ForthcomingPageEntity> {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("velnelia", "textures/entity/oracle_folio.png");

    public ForthcomingPageRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(ForthcomingPageEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(ForthcomingPageEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        try {
            float time = entity.tickCount + partialTick;
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            // The spin runs 9.5 degrees per tick, and the id*13 degree offset keeps nearby pages
            // from turning in step.
            pose.mulPose(Axis.ZP.rotationDegrees(time * 9.5F + entity.getId() * 13.0F));
            // Swings up to 27 degrees either way about Y, with one full swing about every 13 ticks
            // (2π/0.48).
            pose.mulPose(Axis.YP.rotationDegrees(27.0F * (float) Math.sin(time * 0.48F)));
            // A fold of 0 keeps the sheet flat, so both halves get slope 0 and the normal (0,0,1).
            drawSheet(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), 0.49F, 0.71F, 0.0F, 255);
        } finally {
            pose.popPose();
        }
    }

    /** Draws the sheet as two halves folded along the vertical center line; the outer edges are offset in depth by fold. */
    static void drawSheet(PoseStack.Pose pose, VertexConsumer mesh, float halfWidth, float halfHeight, float fold, int alpha) {
        strip(pose, mesh, -halfWidth, 0.0F, fold, 0.0F, 0.0F, 0.5F, halfHeight, alpha);
        strip(pose, mesh, 0.0F, halfWidth, 0.0F, fold, 0.5F, 1.0F, halfHeight, alpha);
    }

    private static void strip(PoseStack.Pose pose, VertexConsumer mesh, float left, float right, float depthLeft, float depthRight,
                              float u0, float u1, float height, int alpha) {
        // slope is the depth change per unit of width, so right must differ from left. With
        // halfWidth 0.49 and fold 0.2, the left half gives 0.2/0.49 ≈ 0.41.
        float slope = (depthLeft - depthRight) / (right - left);
        // Dividing (slope, 0, 1) by norm gives a unit normal at right angles to the strip, because
        // its dot product with the edge direction (right-left, 0, depthRight-depthLeft) is zero.
        float norm = (float) Math.sqrt(1.0F + slope * slope);
        // The vertices go left-top, left-bottom, right-bottom, right-top; u follows the side and v
        // is 0 at the top.
        for (int i = 0; i < 4; i++) {
            boolean edge = i >= 2;
            boolean top = i == 0 || i == 3;
            mesh.addVertex(pose, edge ? right : left, top ? height : -height, edge ? depthRight : depthLeft)
                    .setColor(255, 255, 255, alpha)
                    .setUv(edge ? u1 : u0, top ? 0.0F : 1.0F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, slope / norm, 0.0F, 1.0F / norm);
        }
    }

}
