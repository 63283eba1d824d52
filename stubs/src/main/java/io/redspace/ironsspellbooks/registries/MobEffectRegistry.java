/*
 * Stand-in for Iron's Spells's MobEffectRegistry, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.effect.MagicMobEffect;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MobEffectRegistry {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, IronsSpellbooks.MODID);

    /** Put on a target held by telekinesis. */
    public static final DeferredHolder<MobEffect, MobEffect> AIRBORNE = EFFECTS.register("airborne", () -> new MagicMobEffect(MobEffectCategory.HARMFUL, 0x7A3FBF));
    public static final DeferredHolder<MobEffect, MobEffect> ANTIGRAVITY = EFFECTS.register("antigravity", () -> new MagicMobEffect(MobEffectCategory.HARMFUL, 0xB0A0FF));
    public static final DeferredHolder<MobEffect, MobEffect> VOLT_STRIKE = EFFECTS.register("volt_strike", () -> new MagicMobEffect(MobEffectCategory.BENEFICIAL, 0x7DF9FF));

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
    }
}
