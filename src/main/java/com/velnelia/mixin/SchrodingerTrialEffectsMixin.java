/*
 * Hides levitation, slow falling and jump boost from players who are in the trial dimension. Both
 * effect queries on a living entity are answered early, hasEffect with false and getEffect with
 * null, whenever the shared check below matches. Only these two lookups are intercepted, so the
 * effect instances themselves stay in place.
 */
package com.velnelia.mixin;

import com.velnelia.temporal.box.SchrodingerTrial;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class SchrodingerTrialEffectsMixin {
    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void velnelia$hideFlightEffect(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value cancels vanilla's own lookup, so callers see no effect even
        // when one is active.
        if (velnelia$suppressMovementEffect(effect)) cir.setReturnValue(false);
    }

    @Inject(method = "getEffect", at = @At("HEAD"), cancellable = true)
    private void velnelia$hideActiveFlightEffect(
        Holder<MobEffect> effect,
        CallbackInfoReturnable<MobEffectInstance> cir
    ) {
        if (velnelia$suppressMovementEffect(effect)) cir.setReturnValue(null);
    }

    @Unique
    private boolean velnelia$suppressMovementEffect(Holder<MobEffect> effect) {
        // Non-player entities and players in other dimensions fall through to vanilla; the three
        // effect holders are matched by equality.
        return (Object) this instanceof Player player
            && player.level().dimension().equals(SchrodingerTrial.DIMENSION)
            && (effect.equals(MobEffects.LEVITATION)
            || effect.equals(MobEffects.SLOW_FALLING)
            || effect.equals(MobEffects.JUMP));
    }
}
