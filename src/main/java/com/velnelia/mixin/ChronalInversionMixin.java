/*
 * Makes entities for which TemporalCurios.inverted returns true render upside down, through two
 * hooks. One is a static hook on the vanilla living-entity renderer and the other is a nested
 * mixin on GeckoLib's entity renderer. Both ask about inversion again on every frame and keep no
 * state of their own.
 */
package com.velnelia.mixin;

import com.velnelia.item.TemporalCurios;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders entities flagged by {@link TemporalCurios#inverted} upside-down without renaming them.
 *
 * <p>Vanilla renderers go through {@code LivingEntityRenderer.isEntityUpsideDown}; GeckoLib
 * renderers get a lift and a 180° roll after {@code GeoEntityRenderer.applyRotations}. Entities
 * named {@code Dinnerbone} or {@code Grumm} are skipped there, as they are already inverted.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class ChronalInversionMixin {

    // ── Vanilla models: flip on isEntityUpsideDown ─────────────────────────────
    @Inject(method = "isEntityUpsideDown", at = @At("HEAD"), cancellable = true)
    private static void velnelia$turnOver(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        // This only forces true. When the entity is not inverted, the method goes on to its normal
        // check, so named entities still flip as usual.
        if (TemporalCurios.inverted(entity)) {
            cir.setReturnValue(true);
        }
    }

    // ── GeckoLib: lift and roll 180° at the end of applyRotations ───
    @Mixin(value = GeoEntityRenderer.class, remap = false)
    public abstract static class Geo {

        /**
         * TAIL places the lift and roll after all of GeckoLib's own rotations in this method.
         */
        @Inject(method = "applyRotations(Lnet/minecraft/world/entity/Entity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
                at = @At("TAIL"))
        private void velnelia$turnOver(Entity entity, PoseStack pose, float age, float yaw, float partial, float scale,
                                        CallbackInfo ci) {
            if (!TemporalCurios.inverted(entity)) return;
            // Flipping these a second time would turn them upright again.
            if (entity.hasCustomName()
                    && ("Dinnerbone".equals(entity.getName().getString())
                    || "Grumm".equals(entity.getName().getString()))) {
                return;
            }
            // Pose operations apply to vertices in reverse order. The model is first rolled about
            // Z around its origin, which leaves it hanging below the feet, and is then lifted by
            // height plus 0.1, divided by scale. For height 1.8 and scale 1 the lift is 1.9.
            pose.translate(0.0F, (entity.getBbHeight() + 0.1F) / scale, 0.0F);
            pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
        }
    }
}
