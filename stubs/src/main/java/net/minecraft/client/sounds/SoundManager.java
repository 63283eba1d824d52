/*
 * Stand-in for Minecraft 1.21.1's SoundManager, holding only what the mod calls.
 */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Plays nothing; keeps the sounds that are playing and ticks the tickable ones until they stop. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    /** Once-off sounds end after the tick they were played in; looping or tickable ones keep playing. */
    public void tick() {
        playing.removeIf(sound -> {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                return tickable.isStopped();
            }
            return !sound.isLooping();
        });
    }
}
