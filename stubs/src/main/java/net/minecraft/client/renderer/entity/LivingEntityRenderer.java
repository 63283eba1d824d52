/*
 * Stand-in for Minecraft 1.21.1's LivingEntityRenderer, holding only what the mod calls.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Poses the model and runs the layers; nothing is drawn. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    protected static boolean isEntityUpsideDown(LivingEntity entity) {
        // Only a custom name counts here, and formatting is not stripped; the game also checks
        // player names and their cape setting.
        if (!entity.hasCustomName()) return false;
        String name = entity.getName().getString();
        return "Dinnerbone".equals(name) || "Grumm".equals(name);
    }

    /** Extra scale before the model is placed; none by default. */
    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        poseStack.pushPose();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float age = entity.tickCount + partialTick;
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        if (isEntityUpsideDown(entity)) {
            poseStack.translate(0.0F, entity.getBbHeight() + 0.1F, 0.0F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        }
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.attackTime = Mth.lerp(partialTick, entity.oAttackAnim, entity.attackAnim);
        model.young = entity.isBaby();
        // Limb swing and its amount stay 0 for the model and every layer, where the game takes
        // them from the entity's walk animation.
        model.setupAnim(entity, 0.0F, 0.0F, age, headYaw, pitch);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, buffers, packedLight, entity, 0.0F, 0.0F, partialTick, age, headYaw, pitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }
}
