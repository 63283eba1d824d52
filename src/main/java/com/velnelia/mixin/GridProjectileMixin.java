/*
 * Two hooks on Projectile adapt vanilla launches for a Player under grid gravity.
 * shootFromRotation is replaced outright: the aim is built from pitch and yaw in her local frame,
 * rotated into the world, passed to shoot, and her known motion is added. shoot itself, before the
 * first tick, moves a projectile spawned on her vertical eye axis to the matching point below her
 * rotated eye.
 */
package com.velnelia.mixin;

import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Aims projectiles shot by a Player on a grid in her rotated frame and adds her current motion. */
@Mixin(Projectile.class)
abstract class GridProjectileMixin {
    @Inject(method = "shootFromRotation", at = @At("HEAD"), cancellable = true)
    private void velnelia$launchInPlayerFrame(
        Entity entity, float pitch, float yaw, float roll, float velocity,
        float inaccuracy, CallbackInfo callback) {
        if (!(entity instanceof Player player) || !GridGravity.active(player)) {
            return;
        }
        Projectile projectile = (Projectile)(Object) this;

        // Build the aim in the Player's local frame, then rotate it into the world.
        Vec3 local = Vec3.directionFromRotation(pitch, yaw);
        // As in vanilla shootFromRotation, the vertical part uses pitch plus roll while X and Z
        // come from directionFromRotation's pitch and yaw.
        Vec3 direction = GridGravity.rotate(
            GridGravity.orientation(player, 0),
            new Vec3(local.x, -Mth.sin((pitch + roll) * Mth.DEG_TO_RAD), local.z));
        // This call also reaches the shoot hook below, so the origin is adjusted for these
        // projectiles too.
        projectile.shoot(direction.x, direction.y, direction.z, velocity, inaccuracy);
        Vec3 inherited = entity.getKnownMovement();

        // A grounded shooter only passes on the motion along the face she stands on.
        if (entity.onGround()) {
            inherited = GridMobSurfaces.tangent(inherited, GridGravity.down(player));
        }
        // The inherited motion is added after aiming; cancelling skips vanilla's own aim and
        // motion.
        projectile.setDeltaMovement(projectile.getDeltaMovement().add(inherited));
        callback.cancel();
    }

    /** Moves a projectile created at the Player's eye, or just below it, to the matching point in her
     * rotated frame before its first tick.
     */
    @Inject(method = "shoot", at = @At("HEAD"))
    private void velnelia$moveVanillaLaunchOrigin(
        double x, double y, double z, float velocity, float inaccuracy, CallbackInfo callback) {
        Projectile projectile = (Projectile)(Object)this;
        if (projectile.tickCount != 0 || !(projectile.getOwner() instanceof Player player)
            || !GridGravity.active(player)) {
            return;
        }
        // Only projectiles spawned on the Player's vertical axis, within 1.0E-4 in X and Z, are
        // candidates.
        if (Math.abs(projectile.getX() - player.getX()) > 1.0E-4
            || Math.abs(projectile.getZ() - player.getZ()) > 1.0E-4) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        double offset = player.getEyeY() - projectile.getY();

        // Only drops of 0.1 or 0.15 below the eye, or exactly eye height, are moved.
        if (Math.abs(offset - 0.1) > 1.0E-3 && Math.abs(offset - 0.15) > 1.0E-3) {
            if (Math.abs(projectile.getY() - eye.y) > 1.0E-4) {
                return;
            }
            // A projectile exactly at eye height keeps no drop and is placed at getEyePosition.
            offset = 0;
        }
        Vec3 launch = GridGravity.rotate(
            GridGravity.orientation(player, 0), new Vec3(0, -offset, 0));
        Vec3 origin = eye.add(launch);
        projectile.setPos(origin.x, origin.y, origin.z);
    }
}
