/*
 * Hooks the return of SchoolType.getPowerFor so that, for any caster, the school's computed power
 * is raised by what EpochBookCasting.power reports for that caster and school.
 */
package com.velnelia.mixin;

import com.velnelia.item.EpochBookCasting;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the Epoch book's bonus to the caster's power in every spell school.
 */
@Mixin(value = SchoolType.class, remap = false)
abstract class EpochBookSchoolMixin {

    @Inject(method = "getPowerFor", at = @At("RETURN"), cancellable = true)
    private void velnelia$bookPower(LivingEntity caster, CallbackInfoReturnable<Double> cir) {
        // The bonus is added, not multiplied. A base of 1.0 with a bonus of 0.25 returns 1.25, and
        // a bonus of 0 leaves the value as it was.
        cir.setReturnValue(cir.getReturnValueD() + EpochBookCasting.power(caster, (SchoolType) (Object) this));
    }
}
