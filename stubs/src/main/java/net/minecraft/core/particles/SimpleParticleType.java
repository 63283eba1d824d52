/*
 * Stand-in for Minecraft 1.21.1's SimpleParticleType, holding only what the mod calls.
 */
package net.minecraft.core.particles;

/** A particle type with no settings: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType getType() { return this; }
}
