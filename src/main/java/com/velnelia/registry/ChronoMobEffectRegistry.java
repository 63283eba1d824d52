/*
 * Declares the mod's mob effects. None has behaviour of its own: the code that applies each one
 * asks hasEffect or getEffect and acts on it (BlueShift, TemporalPlayerRate, EyeImprint).
 */
package com.velnelia.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoMobEffectRegistry {
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "velnelia");

    /** Hidden marker of a running Blue Shift rush. */
    public static final DeferredHolder<MobEffect, MobEffect> BLUE_SHIFT =
            effect("blue_shift", MobEffectCategory.BENEFICIAL, 0x3C7DFF);
    /** Stops its bearer's time. */
    public static final DeferredHolder<MobEffect, MobEffect> TEMPORAL_STASIS =
            effect("temporal_stasis", MobEffectCategory.HARMFUL, 0xD9A441);
    public static final DeferredHolder<MobEffect, MobEffect> AMBER_IMPRINT =
            effect("amber_imprint", MobEffectCategory.HARMFUL, 0xFFB23F);
    public static final DeferredHolder<MobEffect, MobEffect> CYAN_IMPRINT =
            effect("cyan_imprint", MobEffectCategory.HARMFUL, 0x3FE0FF);

    private ChronoMobEffectRegistry() {}

    private static DeferredHolder<MobEffect, MobEffect> effect(String name, MobEffectCategory category, int color) {
        return EFFECTS.register(name, () -> new MobEffect(category, color) {});
    }

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
    }
}
