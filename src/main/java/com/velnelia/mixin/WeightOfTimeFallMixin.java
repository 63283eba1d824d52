/*
 * Makes players under the weight of time fall three times as fast by scaling the downward part of
 * their own movement before Entity.move uses it.
 */
package com.velnelia.mixin;

import com.velnelia.item.WeightOfTime;
import com.velnelia.tesseract.GridGravity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class WeightOfTimeFallMixin {
    @ModifyVariable(
        method = "move",
        at = @At("HEAD"),
        argsOnly = true
    )
    private Vec3 velnelia$weight(Vec3 movement, MoverType type) {
        // Only a player's self-driven downward movement counts; because && binds before ||, grid
        // gravity overrides the effect unless that gravity uses vanilla movement.
        if (
            type != MoverType.SELF
                || movement.y >= 0.0
                || !(((Object) this) instanceof Player player)
                || !WeightOfTime.applies(player)
                || GridGravity.active(player) && !GridGravity.usesVanillaMovement(player)
        ) return movement;
        // For example, a y of -0.08 becomes -0.24, while x and z are kept.
        return new Vec3(movement.x, movement.y * 3.0, movement.z);
    }
}
