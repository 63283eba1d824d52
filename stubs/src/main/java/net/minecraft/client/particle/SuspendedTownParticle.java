/*
 * Stand-in for Minecraft 1.21.1's SuspendedTownParticle, holding only what the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

/** Lives 20 ticks, drifting by its motion. */
public class SuspendedTownParticle extends Particle {
    SuspendedTownParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        // This is always 20 ticks here; the game's lifetime is random, from 8 to 40 ticks.
        super(level, x, y, z, xd, yd, zd, 20);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd,
                double yd, double zd) {
            return new SuspendedTownParticle(level, x, y, z, xd, yd, zd);
        }
    }
}
