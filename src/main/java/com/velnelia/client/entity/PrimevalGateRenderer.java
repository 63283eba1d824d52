/*
 * Draws a gate block entity's effect as two tilted, counter-rotating ring bands and eight sparks,
 * all as coloured quads in the lightning buffer. render() derives a time from the game clock,
 * centres the pose on the block, and feeds per-ring rotations to ring(), which emits each band
 * segment through vertex(); sparks go through quad(). Nothing is drawn without a level or during a
 * shader shadow pass.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.tesseract.PrimevalGateVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** The Primeval Gate's two spinning rings and rising sparks. */
public final class PrimevalGateRenderer implements BlockEntityRenderer<PrimevalGateVisual> {

    public PrimevalGateRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(PrimevalGateVisual gate, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        if (gate.getLevel() == null || ShaderPackCompat.isShadowPass()) {
            return;
        }
        // Game time is kept whole as a double, which represents it finely, so every cycle stays
        // continuous; ring angles are reduced modulo 360 before they narrow to float.
        double time = gate.getLevel().getGameTime() + (double) partialTick;
        pose.pushPose();
        try {
            // Moves the origin to the block's horizontal centre, 0.52 up.
            pose.translate(0.5, 0.52, 0.5);
            // The lightning buffer takes position and colour only, so no UV, light or normal is
            // set.
            var lines = buffers.getBuffer(RenderType.lightning());
            for (int ring = 0; ring < 2; ring++) {
                pose.pushPose();
                try {
                    // Ring 0 turns 2.5 degrees per tick and tilts 27 degrees about X; ring 1 turns
                    // the other way at 2.1 degrees per tick, starts 126 degrees ahead, tilts -17
                    // degrees and has radius 0.63 instead of 0.76.
                    pose.mulPose(Axis.YP.rotationDegrees((float) ((time * (ring == 0 ? 2.5 : -2.1) + ring * 126) % 360.0)));
                    pose.mulPose(Axis.XP.rotationDegrees(ring == 0 ? 27.0F : -17.0F));
                    ring(lines, pose.last(), 0.76 - ring * 0.13, time * 0.065 + ring);
                } finally {
                    pose.popPose();
                }
            }
            for (int streak = 0; streak < 8; streak++) {
                // Each spark runs a 0-to-1 cycle advancing 0.019 per tick, the eight offset by an
                // eighth; y falls from 0.43 to -0.43 across a cycle and wraps, while size grows
                // from 0.014 to 0.031 at mid-cycle and shrinks back.
                double cycle = (time * 0.019 + streak / 8.0) % 1.0;
                double angle = time * 0.11 + streak * 2.4;
                float size = (float) (0.014 + 0.017 * Math.sin(Math.PI * cycle));
                float x = (float) (0.2 * Math.cos(angle));
                float z = (float) (0.2 * Math.sin(angle));
                float y = (float) (0.43 - cycle * 0.86);
                // Each spark is a flat square in the X-Y plane, drawn once at z and mirrored at -z
                // with lower alpha.
                quad(lines, pose.last(), x - size, y - size, z, x + size, y + size, z, 180);
                quad(lines, pose.last(), x - size, y - size, -z, x + size, y + size, -z, 95);
            }
        } finally {
            pose.popPose();
        }
    }

    private static void ring(
            VertexConsumer lines, PoseStack.Pose pose, double radius, double phase) {
        // The band is split into 38 segments; those where i % 11 is 9 or 10 (i = 9, 10, 20, 21,
        // 31, 32) are left out, leaving six gaps.
        for (int i = 0; i < 38; i++) {
            double first = Math.TAU * i / 38.0;
            double second = Math.TAU * (i + 1) / 38.0;
            // Shimmer ranges from 0.35 to 1 and peaks where the segment angle equals phase, so
            // outer alpha runs from 70 to 200 and the bright spot sweeps round as phase grows.
            double shimmer = 0.35 + 0.65 * Math.pow(0.5 + 0.5 * Math.cos(first - phase), 2.0);
            if (i % 11 >= 9) {
                continue;
            }
            // The inner edge sits 0.025 inside the radius with alpha 0, so each segment fades
            // toward the centre.
            double inner = radius - 0.025;
            vertex(lines, pose, inner, first, 0);
            vertex(lines, pose, radius, first, (int) (200 * shimmer));
            vertex(lines, pose, radius, second, (int) (200 * shimmer));
            vertex(lines, pose, inner, second, 0);
        }
    }

    private static void vertex(
            VertexConsumer lines, PoseStack.Pose pose,
            double radius, double angle, int alpha) {
        // Points lie in the X-Z plane at y 0; the ring's tilt and spin come from the pose.
        lines.addVertex(pose, (float) (radius * Math.cos(angle)), 0.0F, (float) (radius * Math.sin(angle)))
                .setColor(255, 188, 52, alpha);
    }

    private static void quad(
            VertexConsumer lines, PoseStack.Pose pose,
            float x0, float y0, float z0, float x1, float y1, float z1, int alpha) {
        // Each corner gets a different warm colour, giving the spark a gradient; corners go around
        // the square in order.
        lines.addVertex(pose, x0, y0, z0).setColor(255, 201, 54, alpha);
        lines.addVertex(pose, x1, y0, z1).setColor(255, 229, 102, alpha);
        lines.addVertex(pose, x1, y1, z1).setColor(255, 252, 180, alpha);
        lines.addVertex(pose, x0, y1, z0).setColor(255, 226, 89, alpha);
    }
}
