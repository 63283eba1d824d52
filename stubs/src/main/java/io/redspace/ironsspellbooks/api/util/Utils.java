/*
 * Stand-in for Iron's Spells's Utils, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.util;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Utils {
    /** The number cut (not rounded) to the given decimal places, without trailing zeros. */
    public static String stringTruncation(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    /** Ends the player's current cast as cancelled. */
    public static void serverSideCancelCast(ServerPlayer player) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        if (magic.isCasting()) {
            magic.getCastingSpell().getSpell().onServerCastComplete(player.level(), magic.getCastingSpellLevel(), player, magic, true);
        }
    }

    /**
     * Looks for a living target in front of the caster; a match is stored as TargetEntityCastData. Without
     * one the cast fails, telling a player caster when asked to.
     */
    public static boolean preCastTargetHelper(Level level, LivingEntity caster, MagicData magicData, AbstractSpell spell,
            int range, float aimAssist, boolean sendFailureMessage, Predicate<LivingEntity> filter) {
        HitResult hit = new RaycastBuilder(level, caster, range).inflate(aimAssist).filter(filter).build();
        if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target) {
            magicData.setAdditionalCastData(new TargetEntityCastData(target));
            return true;
        }
        if (sendFailureMessage && caster instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("ui.irons_spellbooks.cast_error_target"), true);
        }
        return false;
    }
}
