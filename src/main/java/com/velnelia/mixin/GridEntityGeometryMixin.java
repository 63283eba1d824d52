/*
 * Overrides Entity geometry for players while GridGravity.active holds. Bounding boxes come from
 * GridGravity.bounds, eyes come from GridGravity.eye, view vectors are rotated by the player's
 * orientation, and walked distance is measured along the surface. ChronomalyEntity mobs whose
 * bridgeDown is not DOWN get their eye from eyeAt and a view rotated by GridGravity.alignment.
 * refreshDimensions is bracketed: a pose anchor is captured at its head and applied just before
 * reapplyPosition, passed between the two through a shared local.
 */
package com.velnelia.mixin;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gravity-local eyes, view vectors, bounding boxes, walk distance and pose anchoring for players under grid
 *  gravity, plus eyes and view vectors for Chronomaly mobs standing on a bridge face. */
@Mixin(Entity.class)
public abstract class GridEntityGeometryMixin {
    @WrapOperation(method = "move", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/phys/Vec3;horizontalDistance()D"))
    private double velnelia$walkDistanceAlongFace(Vec3 delta, Operation<Double> original) {
        // Non-players, and players under grid gravity who use vanilla movement, keep vanilla's
        // horizontal distance.
        if (!((Object) this instanceof Player player
                && GridGravity.active(player) && !GridGravity.usesVanillaMovement(player))) {
            return original.call(delta);
        }
        // Vanilla walking distance counts only world X/Z displacement. Under grid gravity, count the movement
        // left after projecting out the down axis, i.e. the movement parallel to the surface.
        return GridMobSurfaces.tangent(delta, GridGravity.down(player)).length();
    }

    @Inject(method = "refreshDimensions", at = @At("HEAD"))
    private void velnelia$capturePoseAnchor(CallbackInfo ci,
                                               @Share("gravityPose") LocalRef<GridGravity.PoseAnchor> anchor) {
        // Passengers are skipped, which leaves the shared anchor null, so the apply step below
        // does nothing for them.
        if (!((Object) this instanceof Player player) || !GridGravity.active(player) || player.isPassenger()) return;
        anchor.set(GridGravity.poseAnchor(player));
    }

    @Inject(method = "refreshDimensions", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;reapplyPosition()V"))
    private void velnelia$applyPoseAnchor(CallbackInfo ci,
                                             @Share("gravityPose") LocalRef<GridGravity.PoseAnchor> anchor) {
        // This runs after the new dimensions are set but before reapplyPosition, so the box that
        // reapplyPosition builds uses the position the anchor has just set.
        if (anchor.get() != null && (Object) this instanceof Player player) anchor.get().apply(player);
    }

    @Inject(method = "makeBoundingBox", at = @At("HEAD"), cancellable = true)
    private void velnelia$turnBounds(CallbackInfoReturnable<AABB> cir) {
        if ((Object) this instanceof Player player && player.level() != null && GridGravity.active(player)) {
            cir.setReturnValue(GridGravity.bounds(player));
        }
    }

    @Inject(method = "getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void velnelia$eyes(CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof Player player && GridGravity.active(player)) {
            // The no-argument form uses the current position and a partial tick of 0, while the
            // float form below uses the interpolated position. The mob branch follows the same
            // split.
            cir.setReturnValue(GridGravity.eye(player, player.position(), 0));
        } else if ((Object) this instanceof ChronomalyEntity mob && mob.bridgeDown() != Direction.DOWN) {
            cir.setReturnValue(mob.eyeAt(mob.position(), mob.bridgeDown()));
        }
    }

    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void velnelia$eyesAt(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof Player player && GridGravity.active(player)) {
            cir.setReturnValue(GridGravity.eye(player, player.getPosition(partialTick), partialTick));
        } else if ((Object) this instanceof ChronomalyEntity mob && mob.bridgeDown() != Direction.DOWN) {
            cir.setReturnValue(mob.eyeAt(mob.getPosition(partialTick), mob.bridgeDown()));
        }
    }

    @Inject(method = "calculateViewVector", at = @At("RETURN"), cancellable = true)
    private void velnelia$aimAlongFace(float pitch, float yaw, CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof Player player && GridGravity.active(player)) {
            // Vanilla's pitch and yaw result is rotated afterwards, so aiming stays local to the
            // player's gravity frame. The orientation is taken at partial tick 0.
            cir.setReturnValue(GridGravity.rotate(GridGravity.orientation(player, 0), cir.getReturnValue()));
        } else if ((Object) this instanceof ChronomalyEntity mob && mob.bridgeDown() != Direction.DOWN) {
            // A mob on a bridge face uses the fixed alignment for its bridgeDown direction rather
            // than a per-tick orientation.
            cir.setReturnValue(GridGravity.rotate(GridGravity.alignment(mob.bridgeDown()), cir.getReturnValue()));
        }
    }
}
