/*
 * Passes every effect a living entity is about to receive through ForthcomingSeals.potion, which
 * records the use and, while the Oracle's potion seal holds, halves a beneficial effect.
 */
package com.velnelia.mixin;

import com.velnelia.effect.ForthcomingSeals;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class ForthcomingSealsPotionMixin {
    @ModifyVariable(
        method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
        at = @At("HEAD"),
        argsOnly = true
    )
    private MobEffectInstance velnelia$seal(MobEffectInstance instance) {
        return ForthcomingSeals.potion((LivingEntity) (Object) this, instance);
    }
}
