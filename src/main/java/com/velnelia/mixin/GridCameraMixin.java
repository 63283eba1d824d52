/*
 * After vanilla Camera.setup has placed the camera, moves it for a player under active grid
 * gravity. Non-player focus entities, and players with gravity inactive, keep vanilla's position.
 */
package com.velnelia.mixin;

import com.velnelia.tesseract.GridGravity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Under grid gravity, moves vanilla's camera from the upright eye to the rotated eye, keeping vanilla's
 *  offset from the eye and adding the gravity camera offset. */
@Mixin(Camera.class)
public abstract class GridCameraMixin {
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow public abstract Vec3 getPosition();

    @Inject(method = "setup", at = @At("RETURN"))
    private void velnelia$followEyes(BlockGetter level, Entity focused, boolean detached, boolean thirdPerson,
                                        float partialTicks, CallbackInfo ci) {
        if (!(focused instanceof Player player) || !GridGravity.active(player)) return;
        // oldEye is the eye that vanilla assumes: the interpolated feet plus the eye height,
        // straight up the world Y axis.
        Vec3 oldEye = player.getPosition(partialTicks).add(0, player.getEyeHeight(), 0);
        Vec3 newEye = GridGravity.eye(player, player.getPosition(partialTicks), partialTicks);
        // Vanilla's offset from that eye is carried over to the rotated eye. Example: an upright
        // eye at (0, 65.6, 0) with the camera at (0, 65.6, 4), and a rotated eye at (0.5, 64, 0),
        // give (0.5, 64, 4) before the gravity camera offset is added.
        setPosition(newEye.add(getPosition().subtract(oldEye)).add(GridGravity.cameraOffset(player, partialTicks)));
    }
}
