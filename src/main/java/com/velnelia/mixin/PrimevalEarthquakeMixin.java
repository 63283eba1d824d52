/*
 * Cancels Earthquake's effect on a target when the caster is a GridBoss in the stasis arena and
 * the target is airborne or more than 0.25 above the room floor top.
 */
package com.velnelia.mixin;

import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.GridBossArenas;

import io.redspace.ironsspellbooks.entity.spells.EarthquakeAoe;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In the stasis arena, a boss's Earthquake only affects targets standing on the room's floor. */
@Mixin(value = EarthquakeAoe.class, remap = false)
abstract class PrimevalEarthquakeMixin {
    @Inject(method = "applyEffect", at = @At("HEAD"), cancellable = true)
    private void velnelia$stayOnArenaFloor(LivingEntity target, CallbackInfo callback) {
        EarthquakeAoe earthquake = (EarthquakeAoe)(Object) this;
        if (earthquake.getOwner() instanceof GridBoss boss
            && boss.arena() == GridBossArenas.Arena.STASIS
            && (!target.onGround() || target.getY() > boss.primevalRoom().floorTop() + 0.25D)) {
            callback.cancel();
        }
    }
}
