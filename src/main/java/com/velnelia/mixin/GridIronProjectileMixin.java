/*
 * Before an Iron's Spellbooks projectile owned by a Player under grid gravity takes its first
 * tick, its shoot call is intercepted and its spawn point is rebuilt in her rotated frame. The
 * offset from her feet is tested against a few candidate launch heights. The first height that
 * leaves a valid launch offset is rotated with GridGravity.orientation around her body center, and
 * the projectile is moved there.
 */
package com.velnelia.mixin;

import com.velnelia.tesseract.GridGravity;

import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.entity.spells.small_magic_arrow.SmallMagicArrow;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves the creation point of Iron's projectiles shot by a Player on a rotated grid into her rotated
 * frame before the projectile's first movement tick.
 */
@Mixin({AbstractMagicProjectile.class, SmallMagicArrow.class})
abstract class GridIronProjectileMixin {
    @Inject(method = "shoot(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
    private void velnelia$turnSpellOrigin(Vec3 direction, CallbackInfo callback) {
        AbstractMagicProjectile projectile = (AbstractMagicProjectile)(Object)this;
        // tickCount must still be zero, so only a freshly created projectile is moved; a later
        // shoot call keeps the projectile where it is.
        if (!(projectile.getOwner() instanceof Player player)
            || !GridGravity.active(player)  || projectile.tickCount != 0) {
            return;
        }
        Vec3 hand = projectile.position().subtract(player.position());
        Vec3 forward = player.getForward().normalize();
        Vec3 view = player.getLookAngle().normalize();
        double eye = player.getEyeHeight();
        // Candidate heights are tried in order: the eye, the eye minus half the projectile's
        // height, and 70% of eye height.
        for (double height : new double[] {eye, eye - projectile.getBbHeight() * 0.5, eye * 0.7}) {
            Vec3 launch = hand.add(0, -height, 0);
            double length = launch.length();

            // Only a remaining offset of zero, one or two blocks is treated as a launch from this height.
            if (length > 0.001 && Math.abs(length - 1) > 0.001 && Math.abs(length - 2) > 0.001) {
                continue;
            }
            // An offset along the horizontal forward vector is swapped for the same length along
            // the full look vector, one already along the look vector is kept, and any other
            // direction rules this height out.
            if (launch.distanceToSqr(forward.scale(length)) < 1.0E-6) {
                launch = view.scale(length);
            } else if (launch.distanceToSqr(view.scale(length)) > 1.0E-6) {
                continue;
            }
            double center = player.getBbHeight() * 0.5;
            // The matched height is measured from the body center and rotated, while the launch
            // offset is added unrotated; with eye 1.62 and body 1.8, center is 0.9 and 0.72 is
            // rotated.
            Vec3 visible = GridGravity.rotate(GridGravity.orientation(player, 0), new Vec3(0, height - center, 0));
            Vec3 adjusted = player.position().add(0, center, 0).add(visible).add(launch);
            projectile.setPos(adjusted.x, adjusted.y, adjusted.z);
            // Returning here stops the loop, so the first matching height wins.
            return;
        }
    }
}
