/*
 * Stand-in for Minecraft 1.21.1's ParticleType, holding only what the mod calls.
 */
package net.minecraft.core.particles;

/** A registered kind of particle. */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

    public boolean getOverrideLimiter() { return overrideLimiter; }
}
