/*
 * Stops players from starting elytra gliding while in the trial dimension by refusing both the
 * checked entry point and the direct one.
 */
package com.velnelia.mixin;

import com.velnelia.temporal.box.SchrodingerTrial;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class SchrodingerTrialFlightMixin {
    @Inject(method = "tryToStartFallFlying", at = @At("HEAD"), cancellable = true)
    private void velnelia$blockGliding(CallbackInfoReturnable<Boolean> cir) {
        Player player = (Player) (Object) this;
        // A false result tells the caller that gliding did not start, and vanilla's own checks
        // never run.
        if (player.level().dimension().equals(SchrodingerTrial.DIMENSION)) cir.setReturnValue(false);
    }

    @Inject(method = "startFallFlying", at = @At("HEAD"), cancellable = true)
    private void velnelia$blockDirectGliding(CallbackInfo ci) {
        Player player = (Player) (Object) this;
        // Cancelled separately because startFallFlying can be called without going through
        // tryToStartFallFlying first.
        if (player.level().dimension().equals(SchrodingerTrial.DIMENSION)) ci.cancel();
    }
}
