/*
 * For a Player under grid gravity, the walk animation amount becomes the distance moved since the
 * last tick with the part along her down direction removed, and the vanilla calculation is
 * cancelled.
 */
package com.velnelia.mixin;

import com.velnelia.tesseract.GridGravity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drives a grid Player's walk animation by the distance she moved along her current face. */
@Mixin(LivingEntity.class)
public abstract class GridWalkAnimationMixin {
    @Shadow
    protected abstract void updateWalkAnimation(float amount);

    @Inject(method = "calculateEntityAnimation", at = @At("HEAD"), cancellable = true)
    private void velnelia$strideAlongFace(boolean flying, CallbackInfo callback) {
        if (!((Object)this instanceof Player player) || !GridGravity.active(player)) {
            return;
        }
        Vec3 down = Vec3.atLowerCornerOf(GridGravity.down(player).getNormal());
        Vec3 travel = player.position().subtract(player.xo, player.yo, player.zo);
        // Subtracting the projection onto down leaves motion across the face; with down -Y and
        // travel (0.3, -0.5, 0.4) the distance is 0.5.
        double distance = travel.subtract(down.scale(travel.dot(down))).length();
        // A move of 2 blocks or more in one tick gives no stride.
        updateWalkAnimation(distance < 2.0 ? (float)distance : 0);
        callback.cancel();
    }
}
