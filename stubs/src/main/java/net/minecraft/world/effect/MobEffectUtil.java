/*
 * Stand-in for Minecraft 1.21.1's MobEffectUtil, holding only what the mod calls.
 */
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectUtil {
    public static boolean hasWaterBreathing(LivingEntity entity) {
        return entity.hasEffect(MobEffects.WATER_BREATHING) || entity.hasEffect(MobEffects.CONDUIT_POWER);
    }
}
