/*
 * Wraps two calls inside Iron's Spellbooks' BlackHole and cancels a third. In tick, handleGravity
 * is re-called with the hole's own position and radius when its owner is a grid boss of the
 * Tachyon arena. Inside handleGravity, each push on a pulled entity from such a hole has X and Z
 * doubled and Y set to 0. Separately, handleSpellGriefing is cancelled at its head for any hole
 * whose level is the isolated Tachyon arena, whoever owns it.
 */
package com.velnelia.mixin;

import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.GridBossArenas;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Black holes owned by a grid boss of the Tachyon arena centre their gravity on the hole itself with its own
 *  radius and pull twice as hard horizontally with no vertical pull; no black hole destroys blocks in an
 *  isolated Tachyon arena. */
@Mixin(value = BlackHole.class, remap = false)
public abstract class ForthcomingBlackHoleMixin {

    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lio/redspace/ironsspellbooks/entity/spells/black_hole/BlackHole;handleGravity(Lnet/minecraft/world/phys/Vec3;FZ)V"))
    private void velnelia$oracleGravityZone(BlackHole hole, Vec3 center, float radius, boolean damage,
            Operation<Void> original) {
        // For all other holes, the original center and radius pass through, and damage is always
        // passed unchanged.
        original.call(hole, velnelia$isOracleHole(hole) ? hole.position() : center,
                velnelia$isOracleHole(hole) ? hole.getRadius() : radius, damage);
    }

    @WrapOperation(method = "handleGravity", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;push(DDD)V"))
    private void velnelia$doubleOraclePull(Entity entity, double x, double y, double z, Operation<Void> original) {
        // The owner check runs again on every push. Example: a push of (0.1, 0.05, -0.2) from a
        // Tachyon boss's hole becomes (0.2, 0, -0.4).
        if (velnelia$isOracleHole((BlackHole) (Object) this)) {
            original.call(entity, x * 2, 0.0, z * 2);
        } else {
            original.call(entity, x, y, z);
        }
    }

    @Unique
    private static boolean velnelia$isOracleHole(BlackHole hole) {
        // Returns false for a hole with no owner or with a non-GridBoss owner, because the
        // instanceof test fails in both cases.
        return hole.getOwner() instanceof GridBoss boss && boss.arena() == GridBossArenas.Arena.TACHYON;
    }

    @Inject(method = "handleSpellGriefing", at = @At("HEAD"), cancellable = true)
    private void velnelia$preserveMirror(float radius, Vec3 center, CallbackInfo callback) {
        BlackHole hole = (BlackHole) (Object) this;
        // This tests the hole's level rather than its owner, so a hole cast by anyone in that
        // isolated level is kept from griefing.
        if (GridBossArenas.isolated(hole.level()) == GridBossArenas.Arena.TACHYON) {
            callback.cancel();
        }
    }
}
