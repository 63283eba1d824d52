/*
 * Rendering hooks that replace the vanilla attack swing with a thrust whose strength comes from
 * RapierEffects.lunge. In first person, the swing argument of renderArmWithItem is zeroed and the
 * arm attack transform becomes a translation and forward tilt scaled by the lunge. The nested
 * ThirdPerson mixin on HumanoidModel replaces setupAttackAnimation and bends the main arm toward
 * the view pitch. Every hook falls back to vanilla when the stack is not the rapier or Better
 * Combat is in use.
 */
package com.velnelia.mixin;

import com.velnelia.client.RapierEffects;
import com.velnelia.item.WatcherRapierItem;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the vanilla swing with a forward thrust while the rapier is held, in first and third
 * person. Not applied when Better Combat handles the rapier.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class RapierPoseMixin {
    /** Suppresses the vanilla swing progress while the rapier is held. */
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private float velnelia$retractVanillaSwing(float swing, @Local(argsOnly = true) ItemStack stack) {
        // ordinal 2 picks the third float parameter, the swing progress; replacing it at HEAD
        // means every use of the swing in renderArmWithItem sees 0.
        return !WatcherRapierItem.isHeld(stack) || RapierEffects.usesBetterCombat() ? swing : 0.0f;
    }

    @WrapOperation(
        method = "renderArmWithItem",
        at = @At(
            value = "INVOKE",
            target =
                "Lnet/minecraft/client/renderer/ItemInHandRenderer;applyItemArmAttackTransform("
                    +
                    "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/entity/HumanoidArm;F)V"))
    private void velnelia$thrust(
        ItemInHandRenderer renderer, PoseStack pose, HumanoidArm arm, float swing,
        Operation<Void> vanillaSwing, @Local(argsOnly = true) AbstractClientPlayer player,
        @Local(argsOnly = true) InteractionHand hand, @Local(argsOnly = true) ItemStack stack,
        @Local(argsOnly = true, ordinal = 0) float partial) {
        if (!WatcherRapierItem.isHeld(stack) || RapierEffects.usesBetterCombat()) {
            vanillaSwing.call(renderer, pose, arm, swing);
            return;
        }
        // A rapier in the off hand gets no attack transform at all.
        if (hand != InteractionHand.MAIN_HAND) {
            return;
        }
        float lunge = RapierEffects.lunge(player, partial);
        // side mirrors the sideways push for a left arm.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;

        // Push the arm inward, up and forward and tilt the blade forward in proportion to the lunge.
        pose.translate(-side * 0.26 * lunge, 0.10 * lunge, -0.54 * lunge);
        // At lunge 1 the blade tilts 64 degrees about X, at 0.5 it tilts 32.
        pose.mulPose(Axis.XP.rotationDegrees(-64.0f * lunge));
    }

    /**
     * Third-person counterpart, applied to HumanoidModel; rightArm and leftArm are the shadowed
     * model parts it poses.
     */
    @Mixin(HumanoidModel.class)
    public abstract static class ThirdPerson {
        @Shadow
        public ModelPart rightArm;

        @Shadow
        public ModelPart leftArm;

        /** Poses the main arm for the thrust instead of the vanilla attack animation. */
        @Inject(method = "setupAttackAnimation", at = @At("HEAD"), cancellable = true)
        private void velnelia$thrust(LivingEntity entity, float ageInTicks, CallbackInfo callback) {
            if (!(entity instanceof Player player)
                || (!WatcherRapierItem.isHeld(player.getMainHandItem()) || RapierEffects.usesBetterCombat())) {
                return;
            }
            // ageInTicks is tick count plus partial tick, so Mth.frac recovers the partial tick
            // for the lunge.
            float lunge = RapierEffects.lunge(player, Mth.frac(ageInTicks));
            if (lunge > 0) {
                // Example: lunge 1 at pitch 0 gives xRot -1.57, the arm straight ahead; lunge 0
                // would give -0.95.
                var arm = player.getMainArm() == HumanoidArm.RIGHT ? rightArm : leftArm;
                // Raise the arm from its rest angle toward the Player's view pitch.
                arm.xRot = Mth.lerp(lunge, -0.95f, -1.57f + player.getXRot() * Mth.DEG_TO_RAD);
                // yRot and zRot shrink to a quarter and 0.15 of their current value.
                arm.yRot *= 0.25f;
                arm.zRot *= 0.15f;

                // Push the arm forward with the lunge.
                arm.z -= lunge * 2.4f;
            }
            // Vanilla is cancelled even at zero lunge, so a rapier holder never plays the vanilla
            // attack swing.
            callback.cancel();
        }
    }
}
