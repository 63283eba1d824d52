/*
 * Stand-in for Minecraft 1.21.1's Climate, holding only what the mod calls.
 */
package net.minecraft.world.level.biome;

public class Climate {
    /** Climate noise handed to biome sources; the stand-in has no climate noise, so it carries nothing. */
    public record Sampler() {
    }
}
