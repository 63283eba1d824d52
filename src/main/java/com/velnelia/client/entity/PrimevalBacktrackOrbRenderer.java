/*
 * Draws a backtrack orb as an animated flare that always faces the camera, and draws nothing
 * during a shader pack's shadow pass.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.entity.PrimevalBacktrackOrb;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders a backtrack orb as a camera-facing rewind flare. */
public final class PrimevalBacktrackOrbRenderer extends EntityRenderer<PrimevalBacktrackOrb> {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "velnelia", "textures/stasis_white.png");

    public PrimevalBacktrackOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(PrimevalBacktrackOrb orb, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Nothing goes into shader shadow maps, so the flare casts no shadow.
        if (ShaderPackCompat.isShadowPass()) {
            return;
        }
        pose.pushPose();
        try {
            // Applying the camera orientation turns the flare's plane to face the viewer.
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            // Age in ticks plus the partial tick animates the flare smoothly between ticks;
            // super.render() is never called, so no base pass runs.
            EyeBeamFlares.rewindOrb(pose.last(), buffers, orb.tickCount + partial, 0.92F);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(PrimevalBacktrackOrb orb) {
        // The flare draws through its own buffers, so this texture is only what the renderer
        // reports.
        return WHITE;
    }
}
