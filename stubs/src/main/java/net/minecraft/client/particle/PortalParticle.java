/*
 * Stand-in for Minecraft 1.21.1's PortalParticle, holding only what the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

/** Lives 40 ticks, drifting by its motion. */
public class PortalParticle extends Particle {
    PortalParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        // This is always 40 ticks here; the game adds a random 0 to 9 ticks.
        super(level, x, y, z, xd, yd, zd, 40);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd,
                double yd, double zd) {
            return new PortalParticle(level, x, y, z, xd, yd, zd);
        }
    }
}
