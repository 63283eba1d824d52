/*
 * Redraws the already posed model through the owning PhasingGeoRenderer, using extra render types
 * and colours. The phase, shell strengths, shell alpha and ghost list all come from that renderer.
 * Before each redraw the layer writes renderer.pass, so the renderer can tell which pass is
 * drawing, and a finally block clears it. The passes run in a fixed order: dissolve (only while a
 * phase exists), then the shell, which is always drawn, then one redraw per qualifying ghost.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.client.TemporalStasisClientState;
import com.velnelia.client.VanillaPhase;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Re-renders the finished model in up to three passes:
 *
 * 1. a dissolve of the body while a phase is running;
 * 2. a shell over the body, tinted by projectile immunity and the solar shell;
 * 3. fading ghosts at earlier positions of the entity.
 *
 * With a shader pack active, plain translucent geometry with a fixed tint is used
 * instead of the custom render types.
 */
public final class TimePhaseLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Held with its concrete type so its phase, shell and ghost accessors and its pass field can
     * be reached.
     */
    private final PhasingGeoRenderer<T> renderer;

    /**
     * Written to renderer.pass for the length of each redraw.
     */
    enum Pass { DISSOLVE, SHELL, GHOST }

    public TimePhaseLayer(PhasingGeoRenderer<T> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public void render(PoseStack pose, T entity, BakedGeoModel model, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int light, int overlay) {
        boolean nativePipeline = ShaderPackCompat.isShaderPackActive();
        // Counts as unavailable only when the custom types are unsupported and no shader pack is
        // active; the shader-pack path does not need those types.
        boolean unavailable = !nativePipeline && !TimePhaseRendering.available();
        if (bufferSource instanceof VanillaPhase.SilhouetteSource || unavailable
                || entity.isInvisible()
                || ShaderPackCompat.isShadowPass()
                || TemporalStasisClientState.isBoxed(entity.getId())) return;

        ResourceLocation texture = this.getTextureResource(entity);
        TimePhaseRendering.Phase phase = renderer.currentPhase();
        try {
            if (phase != null) {
                renderer.pass = Pass.DISSOLVE;
                RenderType dissolve = nativePipeline
                        ? RenderType.entityTranslucent(texture, false)
                        : TimePhaseRendering.geoDissolve(texture);
                // The dissolve fades as the phase advances: progress 0.25 gives alpha 0.75, and
                // progress 1 gives 0.
                float farProgress = 1.0f - phase.progress();
                renderer.reRender(model, pose, bufferSource, entity, dissolve,
                        bufferSource.getBuffer(dissolve), partialTick, light, overlay,
                        TimePhaseRendering.whiteWithAlpha(farProgress));
            }

            renderer.pass = Pass.SHELL;
            RenderType shellType = nativePipeline
                    ? RenderType.entityTranslucent(texture, false)
                    : TimePhaseRendering.geoShell(texture);
            float packetImmunity = renderer.projectileImmunity(entity, partialTick);
            float solarShield = renderer.solarShell(entity, partialTick);
            // With a shader pack the body uses the shell type. Otherwise a solar value above 0.01
            // wins, taking both strengths. Next an immunity value above 0.01 selects the immune
            // type. Failing both, the plain shell is used, so near-zero values are ignored.
            RenderType bodyType = nativePipeline ? shellType
                    : solarShield > 0.01F ? TimePhaseRendering.geoShellSolar(texture, packetImmunity, solarShield)
                    : packetImmunity > 0.01F ? TimePhaseRendering.geoShellImmune(texture, packetImmunity) : shellType;
            // The inner lerp moves from shellAlpha toward at least 0.75 by solarShield, and the
            // outer lerp moves that result toward 0.90 by immunity. With shellAlpha 0.4, solar 1
            // and immunity 0.5, the inner lerp gives 0.75 and the outer gives 0.825.
            float alpha = Mth.lerp(packetImmunity,
                    Mth.lerp(solarShield, renderer.shellAlpha(),
                            Math.max(renderer.shellAlpha(), 0.75F)), 0.90F);
            // On the shader-pack path only the alpha byte of whiteWithAlpha(alpha * 0.45) is kept,
            // and a fixed RGB is ORed in, chosen by immunity first, then solar above 0.5, then the
            // default. The custom path passes white with the full alpha.
            int shellColor = nativePipeline
                    ? ((TimePhaseRendering.whiteWithAlpha(alpha * 0.45F) & 0xFF000000)
                    | (packetImmunity > 0.01F ? 0x00D99DFF : solarShield > 0.5F ? 0x00FFD040 : 0x0070D8FF))
                    : TimePhaseRendering.whiteWithAlpha(alpha);
            renderer.reRender(model, pose, bufferSource, entity, bodyType,
                    bufferSource.getBuffer(bodyType), partialTick, light, overlay, shellColor);

            // Interpolated with the same partial tick as the live model, so the ghost offsets and
            // yaw difference are measured from where the body is drawn this frame.
            double liveX = Mth.lerp(partialTick, entity.xOld, entity.getX());
            double liveY = Mth.lerp(partialTick, entity.yOld, entity.getY());
            double liveZ = Mth.lerp(partialTick, entity.zOld, entity.getZ());
            float liveYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
            // The fractional tick count drives ghost fading smoothly between ticks.
            float clock = entity.tickCount + partialTick;
            renderer.pass = Pass.GHOST;
            for (TimePhaseRendering.Ghost ghost : renderer.ghosts()) {
                float alphaBase = ghost.alpha(clock);
                // Skip faded ghosts and ghosts too close to the live entity.
                double moved = (ghost.x - liveX) * (ghost.x - liveX)
                        + (ghost.z - liveZ) * (ghost.z - liveZ);
                // Vertical distance counts only for ChronomalyEntity; for other entities, a ghost
                // straight above or below the body counts as unmoved and is skipped.
                if (entity instanceof ChronomalyEntity) moved += (ghost.y - liveY) * (ghost.y - liveY);
                // 0.25 is half a block squared; a ghost 0.4 off in x and 0.3 off in z gives
                // exactly 0.25, so it is drawn.
                if (alphaBase <= 0.02F || moved < 0.25D) continue;
                pose.pushPose();
                pose.translate(ghost.x - liveX, ghost.y - liveY, ghost.z - liveZ);
                // A Y-axis rotation by the difference between the live body yaw and the ghost's
                // stored yaw.
                Quaternionf heading = Axis.YP.rotationDegrees(liveYaw - ghost.yaw);
                if (entity instanceof ChronomalyEntity anomaly) {
                    // Rotate around half the height so the ghost's gravity alignment
                    // replaces the live one about the model's centre.
                    float halfHeight = anomaly.getBbHeight() / 2.0F;
                    pose.translate(0.0F, halfHeight, 0.0F);
                    // Reading right to left, the live alignment is undone (the conjugate of a unit
                    // quaternion is its inverse), then the heading is applied, then the ghost's
                    // own alignment.
                    pose.mulPose(GridGravity.alignment(ghost.down).mul(heading)
                            .mul(GridGravity.alignment(anomaly.bridgeDown()).conjugate()));
                    pose.translate(0.0F, -halfHeight, 0.0F);
                } else {
                    pose.mulPose(heading);
                }
                int ghostColor = nativePipeline
                        ? ((TimePhaseRendering.whiteWithAlpha(alphaBase) & 0xFF000000) | 0x0070D8FF)
                        : TimePhaseRendering.whiteWithAlpha(alphaBase);
                // Ghosts always use the plain shell type, never bodyType, so they carry no
                // immunity or solar variant.
                renderer.reRender(model, pose, bufferSource, entity, shellType,
                        bufferSource.getBuffer(shellType), partialTick, light, overlay,
                        ghostColor);
                // Popped for each ghost so translations and rotations don't build up across the
                // loop.
                pose.popPose();
            }
        } finally {
            // Cleared even if a redraw throws, so later draws never see a stale pass.
            renderer.pass = null;
        }
    }
}
