/*
 * Stand-in for GeckoLib's GeoEntityRenderer, holding only what the mod calls.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }
    @Override public T getAnimatable() { return animatable; }
    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        float yaw = entity instanceof LivingEntity living ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : entityYaw;
        poseStack.pushPose();
        applyRotations(entity, poseStack, entity.tickCount + partialTick, yaw, partialTick, 1.0F);
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        defaultRender(poseStack, entity, entity.getId(), bufferSource, partialTick, packedLight,
                entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Faces the body yaw; a dying living entity tips over sideways up to getDeathMaxRotation. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Only the yaw and the death tip are applied here, unlike GeckoLib, which also applies the
        // sleeping, spin-attack and upside-down-name poses that vanilla living renderers use.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - rotationYaw));
        if (animatable instanceof LivingEntity living && living.deathTime > 0) {
            float progress = Math.min(1.0F, Mth.sqrt((living.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(progress * getDeathMaxRotation(animatable)));
        }
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90.0F;
    }

    /** Red while a living entity is hurt or dying. */
    @Override
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        boolean hurt = animatable instanceof LivingEntity living && (living.hurtTime > 0 || living.deathTime > 0);
        return OverlayTexture.pack((int) (u * 15.0F), hurt ? 3 : 10);
    }
}
