/*
 * Declares the mod's particle types, all simple particles without options.
 */
package com.velnelia.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoParticleRegistry {
    /**
     * Every particle type below is queued here under the velnelia namespace and resolves only
     * after register attaches this to the mod bus.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "velnelia");

    /**
     * Each holder's field name matches its registry id in upper case, and simple() gives every one
     * of them the same option-less type.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CHRONAL_PORTAL = simple("chronal_portal");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> NEEDLE_WAKE = simple("needle_wake");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_CRACK = simple("temporal_crack");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_MOTE = simple("temporal_mote");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_RUNE = simple("temporal_rune");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_SAND_GRAIN = simple("temporal_sand_grain");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_SPARK = simple("temporal_spark");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_TRAIL = simple("temporal_trail");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_WISP = simple("temporal_wisp");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TEMPORAL_WISP_GOLD = simple("temporal_wisp_gold");

    private ChronoParticleRegistry() {}

    /**
     * A fresh SimpleParticleType is built for each name. Passing false leaves the client's usual
     * particle limits in force, namely the distance cutoff and the particle setting, instead of
     * forcing the particle to show.
     */
    private static DeferredHolder<ParticleType<?>, SimpleParticleType> simple(String name) {
        return PARTICLES.register(name, () -> new SimpleParticleType(false));
    }

    /**
     * Without this call, none of the holders above ever resolves.
     */
    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);
    }
}
