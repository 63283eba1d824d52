/*
 * Stand-in for Minecraft 1.21.1's SoundSource, holding only what the mod calls.
 */
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    HOSTILE, NEUTRAL, PLAYERS, BLOCKS
}
