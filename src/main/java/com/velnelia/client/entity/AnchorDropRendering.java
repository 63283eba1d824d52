/*
 * Draws three translucent truncated cones around a grid anchor, centred at half its height and
 * rotated by GridGravity.alignment of its drop direction. render prepares the pose and buffer
 * once, then ring emits SEGMENTS quads per cone through vertex, which places each corner on a
 * circle in the local XZ plane. Ring heights are offsets from the body centre, so the amber base
 * starts below it.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Warning rings around a grid anchor, aligned to its drop direction.
 *
 * Drawn as three tapered shells with the "stasis_white" texture, each with its own tint, and a
 * gentle pulse of the radius over time.
 *
 * Skipped during shader shadow passes ({@link ShaderPackCompat#isShadowPass()}).
 */
final class AnchorDropRendering {
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("velnelia", "textures/stasis_white.png");
    private static final int SEGMENTS = 32;

    private AnchorDropRendering() {}

    static void render(GridEncounterMob anchor, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        if (ShaderPackCompat.isShadowPass()) {
            return;
        }
        pose.pushPose();
        try {
            // Translating before rotating pivots the rings about the body centre rather than the
            // feet.
            pose.translate(0, anchor.getBbHeight() * 0.5, 0);
            pose.mulPose(GridGravity.alignment(anchor.dropDirection()));
            VertexConsumer buffer = buffers.getBuffer(TimePhaseRendering.paradoxShell(WHITE));
            float phase = anchor.tickCount + partialTick;
            // All three radii swing by plus or minus 0.04 with a sine of tick time, so the rings
            // pulse together.
            float breathe = 0.04F * Mth.sin(phase * 1.2F);
            // ARGB tints.
            ring(pose.last(), buffer, -0.55F, 0.72F + breathe, 0.36F, 0xCCFFD465); // amber base
            ring(pose.last(), buffer, 0.20F, 0.64F + breathe, 0.48F, 0x9878DFFF);  // pale cyan middle
            ring(pose.last(), buffer, 0.82F, 0.46F + breathe, 0.75F, 0x5E47BEFF);  // blue top
        } finally {
            pose.popPose();
        }
    }

    /** A tapered shell: full radius and colour at the bottom, narrower and transparent at the top. */
    private static void ring(PoseStack.Pose pose, VertexConsumer buffer, float fromY, float outerRadius,
            float height, int colour) {
        // The top radius is 72% of the base; the amber ring, for instance, narrows from 0.72 to
        // about 0.52 between y -0.55 and -0.19, ignoring the pulse.
        float innerRadius = outerRadius * 0.72F;
        float toY = fromY + height;
        for (int i = 0; i < SEGMENTS; i++) {
            // Each segment spans 2π/32 radians; a and b are its start and end angles, and the last
            // segment ends at 2π, closing the circle.
            float a = i * Mth.TWO_PI / SEGMENTS;
            float b = (i + 1) * Mth.TWO_PI / SEGMENTS;
            vertex(pose, buffer, a, fromY, outerRadius, colour, 0.0F, 0.0F);
            vertex(pose, buffer, b, fromY, outerRadius, colour, 1.0F, 0.0F);
            // Masking keeps the RGB and zeroes the alpha, so each shell fades to fully transparent
            // at its top edge.
            vertex(pose, buffer, b, toY, innerRadius, colour & 0x00FFFFFF, 1.0F, 1.0F);
            vertex(pose, buffer, a, toY, innerRadius, colour & 0x00FFFFFF, 0.0F, 1.0F);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float angle, float y,
            float radius, int colour, float u, float v) {
        // The unit circle point is reused as the normal, pointing horizontally outward from the
        // axis.
        float x = Mth.cos(angle);
        float z = Mth.sin(angle);
        buffer.addVertex(pose, x * radius, y, z * radius)
                .setColor(colour)
                .setUv(u, v)
                .setLight(LightTexture.FULL_BRIGHT)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setNormal(pose, x, 0.0F, z);
    }
}
