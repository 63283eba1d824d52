/*
 * Renders the Watcher's Rapier item with GeckoLib. renderByItem sets the phase state for one frame
 * and clears it afterwards; it sets that state only when the rapier is held in a hand and this is
 * not the shadow pass. In the normal draw, renderRecursively hides or shifts the chosen blade
 * bone. The extra layer then redraws the model with phasePass true, and renderCubesOfBone limits
 * that redraw to the chosen bone's cubes. The nested model supplies geometry, animation and a
 * texture that changes with time.
 */
package com.velnelia.client.equipment;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.client.entity.TimePhaseRendering;
import com.velnelia.item.WatcherRapierItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The Watcher's Rapier. Its texture cycles through shimmer frames, and while held
 * one blade bone at a time is phased: hidden, glitch-offset, or dissolved and
 * re-formed as a shell.
 */
public final class WatcherRapierRenderer extends GeoItemRenderer<WatcherRapierItem> {
    /** Number of blade bones the phase selector cycles through. */
    private static final int BLADE_SECTIONS = 6;

    /**
     * Null whenever the item isn't held, during the shadow pass, or when phaseAt returns null; a
     * null phase disables every phase behaviour below.
     */
    private TimePhaseRendering.Phase phase;
    /**
     * Built as "blade_" plus phase.selector() modulo BLADE_SECTIONS, and null whenever phase is
     * null.
     */
    private String phaseBone;
    /**
     * True only when a phase exists and TimePhaseRendering.available(); it decides between hiding
     * the blade for the layer to redraw and simply hiding it late in the phase.
     */
    private boolean dissolve;
    /**
     * True only while the layer's two redraws run.
     */
    private boolean phasePass;

    public WatcherRapierRenderer() {
        super(new RapierModel());
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.addRenderLayer(new GeoRenderLayer<WatcherRapierItem>(this) {
            @Override
            public void render(PoseStack pose, WatcherRapierItem item, BakedGeoModel boneModel,
                    RenderType normal, MultiBufferSource bufferSource, VertexConsumer consumer,
                    float partialTicks, int light, int overlay) {
                // The layer does nothing unless dissolve was set this frame, so it never runs
                // without the custom pipeline.
                if (!dissolve || phase == null) return;
                // Dissolve the phased blade and overlay the shell it re-forms as.
                ResourceLocation texture = this.getTextureResource(item);
                RenderType dissolving =
                        TimePhaseRendering.geoDissolve(texture);
                WatcherRapierRenderer.this.phasePass = true;
                try {
                    // Dissolve alpha falls as the shell's rises: at progress 0.5 the dissolve is
                    // drawn at 0.5 and the shell at 0.5 * 0.30 = 0.15.
                    WatcherRapierRenderer.this.reRender(boneModel, pose, bufferSource, item, dissolving,
                            bufferSource.getBuffer(dissolving), partialTicks, light, overlay,
                            TimePhaseRendering.whiteWithAlpha(1.0F - phase.progress()));
                    RenderType forming = TimePhaseRendering.geoShell(texture);
                    WatcherRapierRenderer.this.reRender(boneModel, pose, bufferSource, item, forming,
                            bufferSource.getBuffer(forming), partialTicks, light, overlay,
                            TimePhaseRendering.whiteWithAlpha(phase.progress() * 0.30F));
                } finally {
                    // Reset in finally so later bones and renders draw normally even if a redraw
                    // throws.
                    WatcherRapierRenderer.this.phasePass = false;
                }
            }
        });
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack pose,
            MultiBufferSource buffer, int light, int overlay) {
        // Only the four hand contexts count as held; the GUI, the ground and other contexts leave
        // the phase null.
        boolean held = transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || transformType == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || transformType == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || transformType == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (held && !ShaderPackCompat.isShadowPass()) {
            // Milliseconds modulo 84000, divided by 50, give a time from 0 up to just under 1680
            // that wraps every 84 seconds.
            phase = TimePhaseRendering.phaseAt(17, Util.getMillis() % 84000L / 50.0f,
                    42, 0.65f);
            // For example, selector 14 gives 14 % 6 = 2, so the bone is "blade_2".
            phaseBone = phase == null ? null : "blade_" + (phase.selector() % BLADE_SECTIONS);
            dissolve = phase != null && TimePhaseRendering.available();
        }
        try {
            // The finally block clears the state after every call, so a later unheld render, which
            // skips the assignment, never reuses a previous frame's phase.
            super.renderByItem(stack, transformType, pose, buffer, light, overlay);
        } finally {
            phase = null;
            phaseBone = null;
            dissolve = false;
        }
    }

    // Outside the phase pass the phased blade is hidden or, on glitch frames, drawn offset.
    @Override
    public void renderRecursively(PoseStack pose, WatcherRapierItem item, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int light, int packedOverlay, int colour) {
        if (phase != null && bone.getName().equals(phaseBone)) {
            // In the normal draw, the bone is hidden when the layer will redraw it, or, without
            // dissolve, once progress passes 0.78; during phasePass it always continues.
            if (!phasePass && (dissolve || phase.progress() > 0.78F)) return;
            if (phase.glitchFrame()) {
                pose.pushPose();
                try {
                    // On glitch frames the bone and its children are offset by 0.075 along x,
                    // signed by glitchSign, and by -0.024 along z, inside a push/pop so nothing
                    // else moves.
                    pose.translate(0.075 * phase.glitchSign(), 0, -0.024);
                    super.renderRecursively(pose, item, bone, renderType, bufferSource, buffer,
                            isReRender, partialTick, light, packedOverlay, colour);
                } finally {
                    pose.popPose();
                }
                return;
            }
        }
        super.renderRecursively(pose, item, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, light, packedOverlay, colour);
    }

    // During the phase pass only the phased blade's cubes are drawn.
    @Override
    public void renderCubesOfBone(PoseStack pose, GeoBone bone, VertexConsumer buffer,
            int packedLight, int packedOverlay, int colour) {
        // phasePass is only true when a phase and a bone name exist, so the name test is never
        // against null; other bones still recurse for their transforms but emit no cubes.
        if (!phasePass || bone.getName().equals(phaseBone)) {
            super.renderCubesOfBone(pose, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    private static final class RapierModel extends GeoModel<WatcherRapierItem> {
        private static final ResourceLocation GEOMETRY = id("geo/watcher_rapier.geo.json");
        private static final ResourceLocation ANIMATION = id("animations/watcher_rapier.animation.json");
        // Shimmer frames, advanced every 100 ms.
        private static final ResourceLocation[] SHIMMER = new ResourceLocation[16];

        static {
            for (int i = 0; i < SHIMMER.length; i++) {
                // Pads to two digits, so index 7 gives "07" and index 12 gives "12".
                String number = i < 10 ? "0" + i : Integer.toString(i);
                SHIMMER[i] = id("textures/equipment/watcher_rapier/frame_" + number + ".png");
            }
        }

        private static ResourceLocation id(String path) {
            return ResourceLocation.fromNamespaceAndPath("velnelia", path);
        }

        @Override
        public ResourceLocation getModelResource(WatcherRapierItem object) { return GEOMETRY; }

        @Override
        public ResourceLocation getAnimationResource(WatcherRapierItem animatable) { return ANIMATION; }

        @Override
        public ResourceLocation getTextureResource(WatcherRapierItem object) {
            // Millisecond time divided by 100, modulo 16, selects the frame: 12345 ms gives 123 %
            // 16 = 11, so frames loop every 1.6 seconds.
            return SHIMMER[(int) ((Util.getMillis() / 100) % SHIMMER.length)];
        }

        @Override
        public RenderType getRenderType(WatcherRapierItem animatable, ResourceLocation texture) {
            // The base model is always cutout; the translucent dissolve and shell looks come only
            // from the extra layer's redraws.
            return RenderType.entityCutout(texture);
        }
    }
}
