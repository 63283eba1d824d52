/*
 * Declares the mod's sound events, each a variable-range event named after its id.
 */
package com.velnelia.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoSounds {
    /**
     * Entries queued here are created only after register hands this register to the mod bus;
     * before that, calling get on the holders below fails.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "velnelia");

    /**
     * The name given to sound is both the registry path and the event's location, so each id reads
     * as velnelia:name, for example velnelia:chronomaly_death.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CHRONOMALY_DEATH = sound("chronomaly_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLOCK_TICK = sound("clock_tick");
    public static final DeferredHolder<SoundEvent, SoundEvent> NEEDLE_FLIGHT = sound("needle_flight");
    public static final DeferredHolder<SoundEvent, SoundEvent> TEMPORAL_CRACK = sound("temporal_crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> TEMPORAL_HUM = sound("temporal_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> TEMPORAL_RELEASE = sound("temporal_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> TEMPORAL_REWIND = sound("temporal_rewind");

    private ChronoSounds() {}

    /**
     * A variable-range event has no fixed hearing distance; how far it carries grows with the
     * volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("velnelia", name)));
    }

    /**
     * Call once with the mod bus during setup; ChronoSchools' school supplier reads
     * TEMPORAL_RELEASE from here.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
