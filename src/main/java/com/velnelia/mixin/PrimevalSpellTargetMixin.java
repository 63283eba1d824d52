/*
 * Wraps the RaycastBuilder.build call inside onCast of three Iron's Spellbooks spells. When the
 * caster is a GridBoss whose primevalSpellTarget is not null, the ray cast is skipped and a miss
 * result at that point is returned instead.
 */
package com.velnelia.mixin;

import com.velnelia.entity.GridBoss;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.spells.evocation.ArrowVolleySpell;
import io.redspace.ironsspellbooks.spells.lightning.LightningBoltSpell;
import io.redspace.ironsspellbooks.spells.nature.EarthquakeSpell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** These spells take their target from a ray cast. A boss with an announced spell target uses that
 * point instead; every other caster keeps Iron's RaycastBuilder result.
 */
@Mixin(value = {LightningBoltSpell.class, ArrowVolleySpell.class, EarthquakeSpell.class}, remap = false)
public abstract class PrimevalSpellTargetMixin {
    @WrapOperation(method = "onCast",
        at = @At(value = "INVOKE",
            target = "Lio/redspace/ironsspellbooks/api/util/RaycastBuilder;build()Lnet/minecraft/world/phys/HitResult;"))
    private HitResult velnelia$useAnnouncedTarget(
        RaycastBuilder raycast, Operation<HitResult> original, @Local(argsOnly = true) LivingEntity caster) {
        // Any non-boss caster, or a boss with a null target, falls through to the original build
        // call.
        Vec3 target = caster instanceof GridBoss boss ? boss.primevalSpellTarget() : null;
        if (target == null) {
            return original.call(raycast);
        }
        // A miss BlockHitResult still carries the location; Direction.UP and the containing block
        // position only fill the remaining fields, so any spell code reading the location sees the
        // announced point.
        return BlockHitResult.miss(target, Direction.UP, BlockPos.containing(target));
    }
}
