/*
 * The GeckoLib renderer of the phasing mobs. Each render asks TimePhaseRendering for the entity's
 * current phase, which picks one of the phase bones, and takes the entity's ghost trail; both are
 * kept only for that render and only where the TimePhaseLayer it adds will redraw the model. The
 * normal draw leaves the phased bone out; the layer's dissolve pass draws only that bone, jolted
 * sideways on glitch frames, then the shell and the ghosts redraw the whole model. The layer
 * writes pass before each redraw. A Chronomaly on a bridge face is turned onto that face about
 * its middle, inside the rotations, so every redraw turns with it.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.client.TemporalStasisClientState;
import com.velnelia.client.VanillaPhase;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PhasingGeoRenderer<T extends LivingEntity & GeoAnimatable> extends GeoEntityRenderer<T> {
    /** Ticks of one phase cycle, and the share of it a phase runs. */
    private static final int PERIOD = 56;
    private static final float SHARE = 0.4F;

    private final String[] phaseBones;
    private final float shellAlpha;
    /** The TimePhaseLayer redraw now running; null during the normal draw. */
    TimePhaseLayer.Pass pass;
    private TimePhaseRendering.Phase phase;
    private String phaseBone;
    private Iterable<TimePhaseRendering.Ghost> ghosts = List.of();

    /**
     * @param phaseBones the bones a phase may take out, one per phase, chosen by its selector
     * @param shellAlpha the opacity of the shell when neither immunity nor a solar shell shows
     */
    public PhasingGeoRenderer(EntityRendererProvider.Context context, GeoModel<T> model, String[] phaseBones,
            float shellAlpha) {
        super(context, model);
        this.phaseBones = phaseBones;
        this.shellAlpha = shellAlpha;
        addRenderLayer(new TimePhaseLayer<>(this));
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        // The same conditions under which TimePhaseLayer redraws, so a bone left out here always
        // comes back through the dissolve.
        boolean layered = !(buffers instanceof VanillaPhase.SilhouetteSource) && !entity.isInvisible()
                && !ShaderPackCompat.isShadowPass() && !TemporalStasisClientState.isBoxed(entity.getId())
                && (ShaderPackCompat.isShaderPackActive() || TimePhaseRendering.available());
        if (layered) {
            // Seeded by the entity id, so neighbouring mobs phase out of step.
            phase = TimePhaseRendering.phaseAt(entity.getId(), entity.tickCount + partialTick, PERIOD, SHARE);
            phaseBone = phase == null || phaseBones.length == 0 ? null
                    : phaseBones[phase.selector() % phaseBones.length];
            ghosts = TimePhaseRendering.ghosts(entity,
                    entity instanceof ChronomalyEntity anomaly ? anomaly.bridgeDown() : Direction.DOWN);
        }
        try {
            super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        } finally {
            phase = null;
            phaseBone = null;
            ghosts = List.of();
        }
    }

    @Override
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
            float partialTick, float nativeScale) {
        if (entity instanceof ChronomalyEntity anomaly && anomaly.bridgeDown() != Direction.DOWN) {
            double half = anomaly.getBbHeight() / 2.0;
            poseStack.translate(0.0, half, 0.0);
            poseStack.mulPose(GridGravity.alignment(anomaly.bridgeDown()));
            poseStack.translate(0.0, -half, 0.0);
        }
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T entity, GeoBone bone, RenderType renderType,
            MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        if (phase != null && bone.getName().equals(phaseBone)) {
            // The normal draw leaves the phased bone, and its children, to the layer.
            if (pass == null) {
                return;
            }
            if (phase.glitchFrame()) {
                poseStack.pushPose();
                try {
                    poseStack.translate(0.06 * phase.glitchSign(), 0.0, 0.0);
                    super.renderRecursively(poseStack, entity, bone, renderType, buffers, buffer, isReRender,
                            partialTick, packedLight, packedOverlay, colour);
                } finally {
                    poseStack.popPose();
                }
                return;
            }
        }
        super.renderRecursively(poseStack, entity, bone, renderType, buffers, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, int colour) {
        // The dissolve draws only the phased bone's cubes; the other bones still recurse for their
        // transforms.
        if (pass != TimePhaseLayer.Pass.DISSOLVE || bone.getName().equals(phaseBone)) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    /** The phase of the entity being rendered, or null between phases and outside a render. */
    TimePhaseRendering.Phase currentPhase() {
        return phase;
    }

    /**
     * How strongly the entity now turns projectiles away, 0 to 1: the hurt window the client
     * learns of from the hurt packet, during which another hit bounces off, fading as it ends.
     */
    float projectileImmunity(T entity, float partialTick) {
        return entity.hurtTime <= 0 ? 0.0F
                : Mth.clamp((entity.hurtTime - partialTick) / Math.max(1, entity.hurtDuration), 0.0F, 1.0F);
    }

    /** The strength of a solar shell, 0 to 1; none by default. */
    protected float solarShell(T entity, float partialTick) {
        return 0.0F;
    }

    float shellAlpha() {
        return shellAlpha;
    }

    /** The ghost trail of the entity being rendered; empty outside a render. */
    Iterable<TimePhaseRendering.Ghost> ghosts() {
        return ghosts;
    }
}
