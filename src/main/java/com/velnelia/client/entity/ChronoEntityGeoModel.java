/*
 * The GeckoLib model of the mod's entities, named by a single id: geometry geo/<id>.geo.json,
 * animations animations/<id>.animation.json and texture textures/entity/<id>.png, all in the
 * velnelia namespace. A head-turning model points its "head" bone along the entity's look after
 * the animations ran; a two-sided model draws cutout without back-face culling, as GeckoLib does
 * by default, and a one-sided one culls back faces.
 */
package com.velnelia.client.entity;

import com.velnelia.client.equipment.ClockworkGeoModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;

public class ChronoEntityGeoModel<T extends GeoAnimatable> extends ClockworkGeoModel<T> {
    private final boolean turnsHead;
    private final boolean twoSided;

    public ChronoEntityGeoModel(String id, boolean turnsHead, boolean twoSided) {
        super(id, "textures/entity/" + id + ".png");
        this.turnsHead = turnsHead;
        this.twoSided = twoSided;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return twoSided ? RenderType.entityCutoutNoCull(texture) : RenderType.entityCutout(texture);
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        if (!turnsHead || !(animatable instanceof LivingEntity living)) {
            return;
        }
        float partial = animationState.getPartialTick();
        // The head turns by its yaw relative to the body, and tilts by the view pitch.
        float yaw = Mth.wrapDegrees(Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot)
                - Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot));
        float pitch = Mth.lerp(partial, living.xRotO, living.getXRot());
        getBakedModel(getModelResource(animatable)).getBone("head").ifPresent(head -> {
            head.setRotY(-yaw * Mth.DEG_TO_RAD);
            head.setRotX(-pitch * Mth.DEG_TO_RAD);
        });
    }
}
