/*
 * Draws the Tachyon Interceptor entity through PhasingGeoRenderer in one of two ways. While the
 * entity is dashing, the whole model is drawn once through a blue-tinted buffer source, and the
 * call returns there. Otherwise the model is drawn normally, and then a second copy may be drawn,
 * translated to the preview position. The renderingProjection flag is true only around that second
 * draw. The layer, render-type and colour hooks read it so the copy comes out translucent, tinted
 * and without layers. Culling is widened so the copy can still show when the body itself is off
 * screen.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.client.VanillaPhase;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.util.Color;

/**
 * Renders the Tachyon Interceptor, tinted while dashing, plus a translucent
 * projection of the model at its previewed position.
 */
public final class TachyonInterceptorRenderer extends PhasingGeoRenderer<TachyonInterceptor> {
    /**
     * True only inside the try block of render that draws the projection, so hooks called from
     * that nested super.render can tell the copy apart; the finally block resets it even if
     * drawing throws.
     */
    private boolean renderingProjection;

    public TachyonInterceptorRenderer(EntityRendererProvider.Context context) {
        super(context,
                new ChronoEntityGeoModel<>("tachyon_interceptor", false, true),
                new String[]{"head", "front_left", "front_right", "tail", "body"},
                0.68f);
        // A zero shadow radius means the renderer draws no ground shadow for this entity.
        this.shadowRadius = 0;
    }


    /**
     * Visible if the body is visible, or if a preview exists within 64 blocks of the camera
     * (squared distance under 1024 * 4 = 4096) and the body's box, shifted by preview minus
     * position and inflated by 0.6, is in the frustum; with the entity at x 0 and preview at x 3,
     * the box is tested 3 blocks along x.
     */
    @Override
    public boolean shouldRender(TachyonInterceptor entity, Frustum frustum, double rootCamX, double rootCamY, double rootCamZ) {
        Vec3 preview = entity.previewPosition();
        return super.shouldRender(entity, frustum, rootCamX, rootCamY, rootCamZ)
                || (preview != null && preview.distanceToSqr(rootCamX, rootCamY, rootCamZ) < 1024 * 4
                && frustum.isVisible(entity.getBoundingBox().move(preview.subtract(entity.position())).inflate(0.6)));
    }

    @Override
    public void render(TachyonInterceptor entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // A SilhouetteSource falls through to the plain draw below and then fails the projection
        // condition, so it never gets the tint or the copy.
        if (entity.isDashing() && !(buffers instanceof VanillaPhase.SilhouetteSource)) {
            // The shadow pass keeps the ordinary buffers; otherwise the dash is tinted blue.
            MultiBufferSource blue = ShaderPackCompat.isShadowPass() ? buffers : VanillaPhase.blueRushSource(buffers);
            super.render(entity, yaw, partialTick, pose, blue, light);
            // Returning here means a dashing entity never draws a projection.
            return;
        }
        super.render(entity, yaw, partialTick, pose, buffers, light);
        Vec3 preview = entity.previewPosition();
        if (preview != null && !entity.isDashing() && entity.isAlive()
                && !ShaderPackCompat.isShadowPass()
                && !(buffers instanceof VanillaPhase.SilhouetteSource)) {
            // The interpolated position is used so the shift is measured from where the live model
            // is drawn this frame; with current x 10 and preview x 12, the copy is translated 2
            // along x.
            Vec3 current = entity.getPosition(partialTick);
            pose.pushPose();
            renderingProjection = true;
            try {
                Vec3 shift = preview.subtract(current);
                pose.translate(shift.x, shift.y, shift.z);
                // The echo source is used only when the custom pipeline is available and no shader
                // pack is active; otherwise the plain buffers are used, and the copy's look comes
                // from the translucent type and the colour set by the overrides below.
                MultiBufferSource hologram = TimePhaseRendering.available() && !ShaderPackCompat.isShaderPackActive()
                        ? VanillaPhase.echoSource(buffers, 0.56f) : buffers;
                // A fixed light value is passed instead of the light at the entity, so the copy's
                // brightness does not depend on where it stands.
                super.render(entity, yaw, partialTick, pose, hologram, LightTexture.FULL_BRIGHT);
            } finally {
                renderingProjection = false;
                pose.popPose();
            }
        }
    }

    @Override
    public void applyRenderLayers(PoseStack pose, TachyonInterceptor entity, BakedGeoModel model, RenderType renderTask, MultiBufferSource multiBufferSource, VertexConsumer buffer, float partialTick, int light, int overlay) {
        // Extra layers are skipped for both the projection and the dash, so only the base model is
        // drawn in those cases.
        if (!renderingProjection && !entity.isDashing()) super.applyRenderLayers(pose, entity, model, renderTask, multiBufferSource, buffer, partialTick, light, overlay);
    }

    @Override
    protected void applyRotations(TachyonInterceptor entity, PoseStack pose, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        // DOWN needs no change; any other face rotates the model about its box centre (up half the
        // height, align, back down), so a model of height 1.0 pivots at 0.5 rather than at its
        // feet.
        if (entity.supportFace() != Direction.DOWN) {
            double centre = entity.getBbHeight() / 2.0;
            pose.translate(0, centre, 0);
            pose.mulPose(GridGravity.alignment(entity.supportFace()));
            pose.translate(0, -centre, 0);
        }
        super.applyRotations(entity, pose, ageInTicks, rotationYaw, partialTick, scale);
    }

    @Override
    public RenderType getRenderType(TachyonInterceptor entity, ResourceLocation texture, MultiBufferSource bufferSource, float partialTicks) {
        // Both the dash and the projection need a translucent type so their alpha takes effect.
        return entity.isDashing() || renderingProjection
                ? RenderType.entityTranslucent(texture)
                : super.getRenderType(entity, texture, bufferSource, partialTicks);
    }

    @Override
    public Color getRenderColor(TachyonInterceptor entity, float partialTick, int packedLight) {
        return renderingProjection ? Color.ofRGBA(0.50f, 0.86f, 1.0f, 0.46f)
                : super.getRenderColor(entity, partialTick, packedLight);
    }

    @Override
    protected float getDeathMaxRotation(TachyonInterceptor entity) {
        // A zero maximum death rotation keeps the model from tipping over while the death
        // animation plays.
        return 0.0F;
    }
}
