/*
 * Stand-in for Minecraft 1.21.1's SoundInstance, holding only what the mod calls.
 */
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    float getVolume();

    float getPitch();

    boolean isLooping();
}
