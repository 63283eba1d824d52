/*
 * Renders a time double by reusing its owner's player renderer, so the double looks exactly like
 * the player who cast it. Without a casting palette, the owner's model is drawn at a side offset
 * computed from the owner's interpolated position. With a palette, the owner's rotation and swing
 * state are temporarily replaced with the double's and restored afterwards. `ChronoDoubleTint` is
 * begun before either path and ended in a `finally`, together with the pose push and pop, so a
 * failure mid-render cannot leave the tint active or the pose stack unbalanced.
 */
package com.velnelia.client;

import com.velnelia.entity.ChronoDoubleEntity;
import com.velnelia.item.EpochPalette;
import com.velnelia.temporal.chronodouble.ChronoDoubleGeometry;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ChronoDoubleRenderer extends EntityRenderer<ChronoDoubleEntity> {

    public ChronoDoubleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A shadow radius of zero means the base renderer draws no shadow for the double.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(ChronoDoubleEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        var ownerUUID = entity.getOwnerUUID();
        // Nothing is drawn if the owner is unknown, not loaded on this client, or not drawn by a
        // `PlayerRenderer`.
        if (ownerUUID == null) return;
        if (!(entity.level() instanceof ClientLevel clientLevel)) return;
        var owner = clientLevel.getPlayerByUUID(ownerUUID);
        if (!(owner instanceof AbstractClientPlayer clientPlayer)) return;

        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderer<? super AbstractClientPlayer> playerRenderer =
                dispatcher.getRenderer(clientPlayer);
        if (!(playerRenderer instanceof PlayerRenderer pRenderer)) return;

        EpochPalette castingPalette = entity.epochPalette();
        poseStack.pushPose();
        ChronoDoubleTint.begin(castingPalette);
        try {
            if (castingPalette == null) {
                float ownerBodyYaw = Mth.rotLerp(partialTick, clientPlayer.yRotO, clientPlayer.getYRot());
                Vec3 ownerPos = renderPosition(clientPlayer, partialTick);
                Vec3 offset = ChronoDoubleGeometry.sideOffset(clientPlayer, ownerBodyYaw,
                        entity.isLeftSide(), partialTick);
                Vec3 alterPos = ownerPos.add(offset);
                // The pose stack is already at the double's interpolated position, so translating
                // by the difference moves the model to the owner-relative spot. For example, an
                // owner at x 10 with offset +1 and a double at 10.8 gives a correction of +0.2,
                // which keeps the double glued to the owner even if its own synced position lags.
                Vec3 correction = alterPos.subtract(renderPosition(entity, partialTick));
                poseStack.translate(correction.x, correction.y, correction.z);
                pRenderer.render(clientPlayer, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            } else {
                renderCastingPose(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight, clientPlayer, pRenderer);
            }
        } finally {
            ChronoDoubleTint.end();
            poseStack.popPose();
        }
    }

    private static Vec3 renderPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
    }

    private static void renderCastingPose(ChronoDoubleEntity entity, float entityYaw,
                                          float partialTick, PoseStack poseStack,
                                          MultiBufferSource bufferSource, int packedLight,
                                          AbstractClientPlayer clientPlayer,
                                          PlayerRenderer pRenderer) {
        // Temporarily pose the owner like the double, then restore the owner's own state.
        float yBodyRot = clientPlayer.yBodyRot, yBodyRotO = clientPlayer.yBodyRotO;
        float yHeadRot = clientPlayer.yHeadRot, yHeadRotO = clientPlayer.yHeadRotO;
        float xRot = clientPlayer.getXRot(), xRotO = clientPlayer.xRotO;
        float attack = clientPlayer.attackAnim, oldAttack = clientPlayer.oAttackAnim;
        try {
            // Setting each old and current value equal removes interpolation between them, so the
            // owner is drawn facing exactly `entityYaw` with the double's pitch.
            clientPlayer.yHeadRotO = clientPlayer.yHeadRot = entityYaw;
            clientPlayer.yBodyRotO = clientPlayer.yBodyRot = entityYaw;
            clientPlayer.setXRot(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()));
            clientPlayer.xRotO = clientPlayer.getXRot();
            // The swing loops every 10 ticks and reaches full extension after 6. For example, tick
            // remainder 3 at partial tick 0.5 gives 3.5 / 6 ≈ 0.58, and remainders 6 through 9
            // stay clamped at 1.
            clientPlayer.attackAnim = clientPlayer.oAttackAnim = Mth.clamp(((entity.tickCount % 10) + partialTick) / 6.0F, 0f, 1f);
            pRenderer.render(clientPlayer, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            // Restoring in `finally` ensures the real player's own rendering and animation are not
            // affected by the borrowed pose, even if rendering throws.
            clientPlayer.yBodyRot = yBodyRot;
            clientPlayer.yBodyRotO = yBodyRotO;
            clientPlayer.yHeadRot = yHeadRot;
            clientPlayer.yHeadRotO = yHeadRotO;
            clientPlayer.setXRot(xRot);
            clientPlayer.xRotO = xRotO;
            clientPlayer.attackAnim = attack;
            clientPlayer.oAttackAnim = oldAttack;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(ChronoDoubleEntity entity) {
        return null;
    }
}
