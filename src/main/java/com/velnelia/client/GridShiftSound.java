/*
 * Plays a short looping shift sound, choosing the flight or hum event and a higher or lower
 * starting pitch by the future flag.
 */
package com.velnelia.client;

import com.velnelia.registry.ChronoSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class GridShiftSound extends AbstractTickableSoundInstance {
    private final boolean future;
    private int age;

    GridShiftSound(boolean future) {
        super((future ? ChronoSounds.NEEDLE_FLIGHT : ChronoSounds.TEMPORAL_HUM).get(),
                SoundSource.PLAYERS, RandomSource.create());
        this.future = future;
        this.relative = true;
        this.looping = true;
        this.volume = 0.38F;
        this.pitch = future ? 1.2F : 0.86F;
    }

    @Override
    public void tick() {
        // Over ten ticks pitch rises by 0.7 or falls by 0.35 as volume fades; at age 1, t is 0.1,
        // and at age 10 the sound stops.
        float t = ++age / 10F;
        if (age >= 10) {
            stop();
            return;
        }
        pitch = future ? 1.2F + 0.7F * t : 0.86F - 0.35F * t;
        volume = 0.38F * (1F - t);
    }
}
