/*
 * Draws a decoy entity with one of two delegate renderers chosen by isParasite(): a player-echo
 * renderer or a nested parasite model renderer. The player path wraps its delegate in a pushed
 * pose that turns the model onto the decoy's surface when that surface is not DOWN, then runs the
 * base EntityRenderer pass; the parasite path returns straight after its delegate. The texture
 * lookup follows the same branch. A static helper lets other code ask whether a live decoy
 * carrying a given player's skin is nearby.
 */
package com.velnelia.client.entity;

import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.ParadoxDecoyEntity;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.util.Color;

/** Renders a Paradox Decoy as a player copy or an Echo Parasite copy. */
public final class ParadoxDecoyRenderer extends EntityRenderer<ParadoxDecoyEntity> {

    private final PlayerEchoRenderer playerCopy;
    private final ParasiteCopy parasiteCopy;

    public ParadoxDecoyRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.playerCopy = new PlayerEchoRenderer(context);
        this.parasiteCopy = new ParasiteCopy(context);
    }

    @Override
    public void render(ParadoxDecoyEntity entity, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The parasite path skips both the surface rotation and super.render().
        if (entity.isParasite()) {
            this.parasiteCopy.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        poseStack.pushPose();
        // The try/finally pops the pose even if the delegate throws, keeping the shared pose stack
        // balanced.
        try {
            if (entity.surface() != Direction.DOWN) {
                // Rotating about half the bounding-box height pivots the model around its middle
                // instead of its feet; a 1.8-high box turns about y 0.9.
                double axis = entity.getBbHeight() / 2.0;
                poseStack.translate(0.0, axis, 0.0);
                poseStack.mulPose(GridGravity.alignment(entity.surface()));
                poseStack.translate(0.0, -axis, 0.0);
            }
            this.playerCopy.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
        } finally {
            poseStack.popPose();
        }
        // Runs after the pop, so the base pass uses the unrotated pose.
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Whether a living decoy copying this player's skin is within 48 blocks. */
    public static boolean hasNearbyMirage(Entity player) {
        // Non-player entities always give false. The search box is the player's bounding box grown
        // 48 blocks along each axis, a box rather than a sphere; a decoy counts only if alive with
        // a skin owner equal to the player's UUID, and a null owner never matches because equals
        // is called on the player's UUID.
        return player instanceof Player
                && !player.level().getEntitiesOfClass(ParadoxDecoyEntity.class,
                        player.getBoundingBox().inflate(48.0),
                        decoy -> decoy.isAlive()
                                && player.getUUID().equals(decoy.getSkinOwner())).isEmpty();
    }

    @Override
    public ResourceLocation getTextureLocation(ParadoxDecoyEntity entity) {
        return entity.isParasite() ? this.parasiteCopy.getTextureLocation(entity)
                : this.playerCopy.getTextureLocation(entity);
    }

    /** The Echo Parasite model, drawn translucent and tinted while projected. */
    private static final class ParasiteCopy extends PhasingGeoRenderer<ParadoxDecoyEntity> {

        ParasiteCopy(EntityRendererProvider.Context context) {
            super(context, new ChronoEntityGeoModel<>("chrono_parasite", false, true),
                    GridEncounterRenderer.phaseBones(GridEncounterMob.Kind.PARASITE), 0.5F);
            // A zero radius removes this copy's shadow.
            this.shadowRadius = 0.0F;
        }

        @Override
        public RenderType getRenderType(ParadoxDecoyEntity entity, ResourceLocation texture,
                MultiBufferSource buffers, float partialTick) {
            // Projected copies switch to translucent rendering; others keep the inherited render
            // type.
            return entity.isProjectedParasite() ? RenderType.entityTranslucent(texture)
                    : super.getRenderType(entity, texture, buffers, partialTick);
        }

        @Override
        public Color getRenderColor(ParadoxDecoyEntity animatable, float partialTick,
                int packedLight) {
            // The tint is computed from the entity's age in ticks plus the partial tick, so it
            // changes smoothly between ticks.
            return animatable.isProjectedParasite()
                    ? GridEncounterRenderer.projectionColor(animatable.tickCount + partialTick)
                    : super.getRenderColor(animatable, partialTick, packedLight);
        }

        @Override
        protected float getDeathMaxRotation(ParadoxDecoyEntity entity) {
            // Returning zero gives a death rotation angle of zero.
            return 0.0F;
        }
    }
}
