/*
 * Stand-in for Minecraft 1.21.1's ParticleOptions, holding only what the mod calls.
 */
package net.minecraft.core.particles;

/** A particle to spawn: its type plus any per-particle settings. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
