/*
 * Draws a spatial cut entity as a glowing slit through RapierEffects, drawing nothing during
 * shader shadow passes.
 */
package com.velnelia.client.entity;

import com.velnelia.client.RapierEffects;
import com.velnelia.client.ShaderPackCompat;
import com.velnelia.entity.SpatialCutEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class SpatialCutRenderer extends EntityRenderer<SpatialCutEntity> {

    public SpatialCutRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SpatialCutEntity slash, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Shadow passes draw nothing, so the slit casts no shadow.
        if (ShaderPackCompat.isShadowPass()) {
            return;
        }
        var glow = buffers.getBuffer(RapierEffects.GLOW);
        // All geometry comes from RapierEffects.slit() in the GLOW buffer; super.render() is not
        // called, so no base pass runs.
        RapierEffects.slit(slash, partialTick, pose, glow);
    }

    @Override
    public ResourceLocation getTextureLocation(SpatialCutEntity slash) {
        // A new location is built on each call, and render() does not use it.
        return ResourceLocation.fromNamespaceAndPath("velnelia", "textures/stasis_white.png");
    }
}
