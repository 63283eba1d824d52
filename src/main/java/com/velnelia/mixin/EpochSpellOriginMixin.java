/*
 * Intercepts the returns of Entity.position, both forms of getX, getY and getZ, and getEyeY,
 * adding the per-entity offset from EpochSpellScope.offset to each. Only these reads are shifted,
 * so the entity's stored coordinates never change.
 */
package com.velnelia.mixin;

import com.velnelia.item.EpochSpellScope;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shifts an entity's reported position, coordinates and eye height by the offset that the Epoch spell scope
 * currently gives it, so anything spawned from those reads appears at the displaced point.
 */
@Mixin(Entity.class)
public abstract class EpochSpellOriginMixin {

    @Inject(method = "position", at = @At("RETURN"), cancellable = true)
    private void velnelia$echoPosition(CallbackInfoReturnable<Vec3> cir) {
        Vec3 offset = EpochSpellScope.offset((Entity) (Object) this);
        // The comparison is by reference, so only the exact Vec3.ZERO instance skips the add. Any
        // other zero vector is still added, with no visible effect.
        if (offset != Vec3.ZERO) {
            cir.setReturnValue(cir.getReturnValue().add(offset));
        }
    }

    @Inject(method = {"getX()D", "getX(D)D"}, at = @At("RETURN"), cancellable = true)
    private void velnelia$echoX(CallbackInfoReturnable<Double> cir) {
        // Each axis is handled on its own, and only a non-zero component changes the result. For
        // an offset of (0, 2, 0), getX and getZ are untouched while getY, getY(D) and getEyeY all
        // read 2 higher.
        double offset = EpochSpellScope.offset((Entity) (Object) this).x;
        if (offset != 0.0) {
            cir.setReturnValue(cir.getReturnValueD() + offset);
        }
    }

    @Inject(method = {"getY()D", "getY(D)D", "getEyeY()D"}, at = @At("RETURN"), cancellable = true)
    private void velnelia$echoY(CallbackInfoReturnable<Double> cir) {
        double offset = EpochSpellScope.offset((Entity) (Object) this).y;
        if (offset != 0.0) {
            cir.setReturnValue(cir.getReturnValueD() + offset);
        }
    }

    @Inject(method = {"getZ()D", "getZ(D)D"}, at = @At("RETURN"), cancellable = true)
    private void velnelia$echoZ(CallbackInfoReturnable<Double> cir) {
        double offset = EpochSpellScope.offset((Entity) (Object) this).z;
        if (offset != 0.0) {
            cir.setReturnValue(cir.getReturnValueD() + offset);
        }
    }
}
