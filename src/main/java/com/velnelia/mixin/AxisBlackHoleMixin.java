/*
 * Adds a fold animation to the BlackHole spell entity that ends by opening a portal. beginFold
 * records the start height, floor height and start tick in synced entity data, and the yaw in a
 * plain field. While a fold is active, the head of tick replaces the entity's normal tick. The
 * hole holds still for 30 ticks, then sinks to the floor over 18 ticks. On the server it then asks
 * AxisWorld to complete the portal, discarding the hole on success and restoring it on failure.
 * The fold state is written to and read from save data so it survives reloads.
 */
package com.velnelia.mixin;

import com.velnelia.axis.AxisWorld;
import com.velnelia.axis.PortalBlackHole;

import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlackHole.class, remap = false)
abstract class AxisBlackHoleMixin implements PortalBlackHole {
    /**
     * A value of -1 means no fold, and every other method checks for that. The start tick is an
     * absolute level game time.
     */
    @Unique private static final EntityDataAccessor<Long> FOLD_START =
        SynchedEntityData.defineId(BlackHole.class, EntityDataSerializers.LONG);
    @Unique private static final EntityDataAccessor<Float> FOLD_FROM =
        SynchedEntityData.defineId(BlackHole.class, EntityDataSerializers.FLOAT);
    @Unique private static final EntityDataAccessor<Float> FOLD_TO =
        SynchedEntityData.defineId(BlackHole.class, EntityDataSerializers.FLOAT);
    /**
     * Not synced, so only the server's copy matters; it is used for completePortal and saved to
     * disk.
     */
    @Unique private float velnelia$foldYaw;

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void velnelia$defineFold(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Holes start unfolded, so ordinary black holes tick normally.
        builder.define(FOLD_START, -1L);
        builder.define(FOLD_FROM, 0.0f);
        builder.define(FOLD_TO, 0.0f);
    }

    @Override
    public long velnelia$foldedAt() {
        return ((BlackHole) (Object) this).getEntityData().get(FOLD_START);
    }

    @Override
    public void velnelia$beginFold(double floorY, float yaw) {
        BlackHole hole = (BlackHole) (Object) this;
        SynchedEntityData data = hole.getEntityData();
        // Records the centre height rather than the feet, because the fold positions the hole by
        // its centre.
        data.set(FOLD_FROM, (float) hole.getBoundingBox().getCenter().y);
        data.set(FOLD_TO, (float) floorY);
        /* The synced start time keeps client and server folds in step. */
        data.set(FOLD_START, hole.level().getGameTime());
        hole.setDeltaMovement(Vec3.ZERO);
        velnelia$foldYaw = yaw;
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void velnelia$foldIntoPortal(CallbackInfo ci) {
        long started = velnelia$foldedAt();
        if (started < 0L) return;
        BlackHole hole = (BlackHole) (Object) this;
        SynchedEntityData data = hole.getEntityData();
        /* Hold for 30 ticks, then sink to the floor over the next 18 ticks. */
        double progress = Math.clamp((hole.level().getGameTime() - started - PortalBlackHole.CHARGE_TICKS)
                / (double) PortalBlackHole.FALL_TICKS, 0.0, 1.0);
        double ground = data.get(FOLD_TO);
        double from = data.get(FOLD_FROM);
        // Squaring progress eases the start of the sink: at progress 0.5 the centre has covered a
        // quarter of the way to 0.08 above the floor.
        double centerY = Mth.lerp(progress * progress, from, ground + 0.08);
        hole.setDeltaMovement(Vec3.ZERO);
        // Converts the centre height back to the entity's feet position.
        hole.setPos(hole.getX(), centerY - hole.getBbHeight() * 0.5, hole.getZ());
        if (progress >= 1.0) {
            // Only the server finishes the fold; clients hold the hole at the floor until the
            // server removes it.
            if (hole.level() instanceof ServerLevel server) {
                if (AxisWorld.completePortal(server, new Vec3(hole.getX(), ground, hole.getZ()), velnelia$foldYaw)) {
                    hole.discard();
                } else {
                    // Returns the hole to its starting height and clears the fold, so normal
                    // ticking resumes next tick.
                    hole.setPos(hole.getX(), from - hole.getBbHeight() * 0.5, hole.getZ());
                    data.set(FOLD_START, -1L);
                }
            }
        }
        // Vanilla tick never runs during a fold, including on the tick that completes or aborts
        // it.
        ci.cancel();
    }

    /**
     * Keys are written only during a fold; loadFold treats the absence of the start key as not
     * folding.
     */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void velnelia$saveFold(CompoundTag tag, CallbackInfo ci) {
        long started = velnelia$foldedAt();
        if (started < 0L) return;
        SynchedEntityData data = ((BlackHole) (Object) this).getEntityData();
        tag.putLong("VelneliaFoldStart", started);
        tag.putFloat("VelneliaFoldFrom", data.get(FOLD_FROM));
        tag.putFloat("VelneliaFoldTo", data.get(FOLD_TO));
        tag.putFloat("VelneliaFoldYaw", velnelia$foldYaw);
    }

    /**
     * Because the start tick is absolute game time, a reloaded fold continues from where it would
     * be now.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void velnelia$loadFold(CompoundTag tag, CallbackInfo ci) {
        if (!tag.contains("VelneliaFoldStart")) return;
        SynchedEntityData data = ((BlackHole) (Object) this).getEntityData();
        data.set(FOLD_FROM, tag.getFloat("VelneliaFoldFrom"));
        data.set(FOLD_TO, tag.getFloat("VelneliaFoldTo"));
        data.set(FOLD_START, tag.getLong("VelneliaFoldStart"));
        velnelia$foldYaw = tag.getFloat("VelneliaFoldYaw");
    }
}
