/*
 * Provides shared visual and sound effects for teleporting Chronomalies. The server-side helpers
 * are death bursts, an entity-event signal, and a relocation that plays effects at both ends. The
 * other helpers spawn local particles for ambient motion and a one-off blink.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Shared particle, sound and relocation effects for teleporting Chronomalies. */
final class TemporalBlink {
    /**
     * Entity event id broadcast by `signal`.
     */
    static final byte EVENT = 88;
    static final int HIDE_TICKS = 4;

    private TemporalBlink() {}

    static void deathFx(LivingEntity entity) {
        // Needs a ServerLevel so the bursts are broadcast through sendParticles; it does nothing
        // elsewhere.
        if (!(entity.level() instanceof ServerLevel level)) return;
        var center = entity.getBoundingBox().getCenter();
        level.sendParticles(ChronoParticleRegistry.TEMPORAL_TRAIL.get(), center.x, center.y, center.z, 20, 0.3D, 0.45D, 0.3D, 0.12D);
        level.sendParticles(ChronoParticleRegistry.TEMPORAL_MOTE.get(), center.x, center.y, center.z, 14, 0.28D, 0.45D, 0.28D, 0.06D);
    }

    static void signal(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) level.broadcastEntityEvent(entity, EVENT);
    }

    static void move(LivingEntity entity, Vec3 destination) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Signals and plays the first sound before teleporting, so they happen at the old
        // position.
        signal(entity);
        entity.playSound(ChronoSounds.TEMPORAL_CRACK.get(), 0.6F, 1.6F);
        entity.teleportTo(destination.x, destination.y, destination.z);
        // Clears any momentum carried over into the new spot.
        entity.setDeltaMovement(Vec3.ZERO);
        // Particles and the crack sound are centered at mid-height of the destination, with the
        // sound 1 block up.
        double y = destination.y + entity.getBbHeight() * 0.5D;
        level.sendParticles(ChronoParticleRegistry.TEMPORAL_MOTE.get(), destination.x, y, destination.z, 14, 0.3D, 0.6D, 0.3D, 0.0D);
        level.sendParticles(ChronoParticleRegistry.TEMPORAL_CRACK.get(), destination.x, y, destination.z, 1, 0D, 0D, 0D, 0D);
        level.playSound(null, destination.x, destination.y + 1.0D, destination.z, ChronoSounds.TEMPORAL_CRACK.get(), SoundSource.HOSTILE, 0.6F, 1.9F);
    }

    static void ambientParticles(LivingEntity entity) {
        RandomSource random = entity.getRandom();
        Level level = entity.level();
        // Every other tick, spawns a mote within the box's footprint and the lower 60% of its
        // height, drifting down at 0.02; a width of 0.6 gives offsets within ±0.3.
        if (entity.tickCount % 2 == 0) {
            double ox = (random.nextDouble() - 0.5D) * entity.getBbWidth();
            double oz = (random.nextDouble() - 0.5D) * entity.getBbWidth();
            double oy = random.nextDouble() * entity.getBbHeight() * 0.6D;
            level.addParticle(ChronoParticleRegistry.TEMPORAL_MOTE.get(),
                entity.getX() + ox, entity.getY() + oy, entity.getZ() + oz,
                0.0D, -0.02D, 0.0D);
        }
        // About one tick in twelve, spawns a spark at 70% height with a small random sideways
        // drift.
        if (random.nextInt(12) == 0) {
            level.addParticle(ChronoParticleRegistry.TEMPORAL_SPARK.get(),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.7D, entity.getZ(),
                (random.nextDouble() - 0.5D) * 0.05D, 0.02D, (random.nextDouble() - 0.5D) * 0.05D);
        }
    }

    /**
     * Uses addParticle, not sendParticles, so the effects are spawned locally. It spawns 14
     * stationary motes in a 0.8-wide square over the full height, plus one crack at mid-height.
     */
    static void particles(LivingEntity entity) {
        RandomSource r = entity.getRandom();
        Level level = entity.level();
        for (int i = 0; i < 14; ++i) level.addParticle(ChronoParticleRegistry.TEMPORAL_MOTE.get(),
            entity.getX() + (r.nextDouble() - 0.5D) * 0.8D,
            entity.getY() + r.nextDouble() * entity.getBbHeight(),
            entity.getZ() + (r.nextDouble() - 0.5D) * 0.8D, 0, 0, 0);
        level.addParticle(ChronoParticleRegistry.TEMPORAL_CRACK.get(),
            entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 0, 0, 0);
    }
}
