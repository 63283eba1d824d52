/*
 * Intercepts the Player's vanilla movement entry points and hands them to GridGravity while grid
 * gravity is active, so walking, view bobbing, pose fitting, edge sneaking and jumping all work
 * against her own down direction. Most hooks leave passengers, and Players for whom
 * GridGravity.usesVanillaMovement holds, to vanilla. travel is the one hook that can run without
 * active grid gravity, because tryCharmWall may switch it on during that call. Elytra gliding is
 * refused on a grid except in creative mode.
 */
package com.velnelia.mixin;

import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the Player's movement, pose checks, edge sneaking, jumping and gliding while grid gravity
 * is active.
 */
@Mixin(Player.class)
public abstract class GridPlayerMovementMixin extends LivingEntity {
    protected GridPlayerMovementMixin(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** On a grid, view bobbing follows only the motion along the face the Player stands on. */
    @ModifyExpressionValue(method = "aiStep",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;horizontalDistance()D"))
    private double velnelia$bobSpeedAlongFace(double speed) {
        Player player = (Player)(Object)this;
        if (!GridGravity.active(player) || GridGravity.usesVanillaMovement(player)) {
            return speed;
        }
        // Removing the part along the grid's down direction means falling or jumping off a wall
        // adds no bobbing; only the speed across the face remains.
        return GridMobSurfaces.tangent(player.getDeltaMovement(), GridGravity.down(player)).length();
    }

    @Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("HEAD"), cancellable = true)
    private void velnelia$checkRotatedPose(Pose pose, CallbackInfoReturnable<Boolean> result) {
        Player player = (Player)(Object)this;
        if (GridGravity.active(player) && !player.isPassenger() && !GridGravity.usesVanillaMovement(player)) {
            // GridGravity.canFitPose decides the whole result, so vanilla's world-aligned fit
            // check never runs for a rotated Player.
            result.setReturnValue(GridGravity.canFitPose(player, pose));
        }
    }

    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void velnelia$sneakAlongFace(Vec3 movement, MoverType type, CallbackInfoReturnable<Vec3> result) {
        Player player = (Player)(Object)this;
        if (GridGravity.active(player) && !player.isPassenger() && !GridGravity.usesVanillaMovement(player)) {
            // Vanilla's edge back-off only knows a floor below along world Y;
            // GridGravity.sneakAlongFace returns the replacement movement vector.
            result.setReturnValue(GridGravity.sneakAlongFace(player, movement, type));
        }
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void velnelia$walkOnFace(Vec3 movementInput, CallbackInfo callback) {
        Player player = (Player)(Object)this;

        // Without active grid gravity, the charm may still attach the Player to a wall this tick.
        if (!GridGravity.active(player) && !GridGravity.tryCharmWall(player, movementInput)) {
            return;
        }
        // Passengers and vanilla-movement Players still fall through to vanilla travel, even right
        // after a charm attach.
        if (player.isPassenger() || GridGravity.usesVanillaMovement(player)) {
            return;
        }
        GridGravity.travel(player, movementInput);
        // Cancelling travel skips vanilla's own animation update, so it is called here;
        // GridWalkAnimationMixin then measures the stride along the face.
        player.calculateEntityAnimation(false);
        callback.cancel();
    }

    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void velnelia$jumpFromFace(CallbackInfo callback) {
        Player player = (Player)(Object)this;
        if (!GridGravity.active(player)) {
            return;
        }
        // jump reports whether it handled the jump; on false, vanilla jumpFromGround runs with the
        // strength from getJumpPower unused here.
        if (GridGravity.jump(player, getJumpPower())) {
            callback.cancel();
        }
    }

    @Inject(method = "tryToStartFallFlying", at = @At("HEAD"), cancellable = true)
    private void velnelia$blockGliding(CallbackInfoReturnable<Boolean> result) {
        Player player = (Player)(Object)this;
        // Returning false tells the caller that gliding did not start.
        if (GridGravity.active(player) && !player.isCreative()) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "startFallFlying", at = @At("HEAD"), cancellable = true)
    private void velnelia$blockForcedGliding(CallbackInfo callback) {
        Player player = (Player)(Object)this;
        // startFallFlying is also blocked, covering callers that start gliding without going
        // through tryToStartFallFlying.
        if (GridGravity.active(player) && !player.isCreative()) {
            callback.cancel();
        }
    }
}
