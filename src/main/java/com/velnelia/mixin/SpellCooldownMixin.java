/*
 * Gives the spatial cut spell a fixed cooldown by short-circuiting the spell book's effective
 * cooldown calculation.
 */
package com.velnelia.mixin;

import com.velnelia.spell.SpatialCutSpell;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MagicManager.class, remap = false)
public abstract class SpellCooldownMixin {
    @Inject(
        method = "getEffectiveSpellCooldown",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void velnelia$spatialCutCooldown(
        AbstractSpell spell, Player player, CastSource source,
        CallbackInfoReturnable<Integer> result
    ) {
        // For this spell the base cooldown is returned as is and the rest of
        // getEffectiveSpellCooldown is skipped, so the player and the cast source have no
        // influence; other spells fall through unchanged.
        if (spell instanceof SpatialCutSpell) result.setReturnValue(spell.getSpellCooldown());
    }
}
