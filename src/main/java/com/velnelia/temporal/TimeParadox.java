/*
 * Afflicts a living entity with a time paradox: for the given number of ticks it is slowed and
 * its sight swims, through the vanilla slowness and nausea effects. A longer running paradox is
 * kept, because a shorter instance never replaces a longer one of the same effect.
 */
package com.velnelia.temporal;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class TimeParadox {
    private TimeParadox() {
    }

    public static void afflict(LivingEntity entity, int ticks) {
        if (ticks <= 0 || !entity.isAlive()) return;
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 0));
        entity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, ticks, 0));
    }
}
