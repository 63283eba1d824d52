/*
 * Damages a living entity and broadcasts a phase-step effect only when that exact hit kills it
 * server-side. hit publishes a per-thread Strike before calling hurt. During that call, onDeath
 * stores a death event on the Strike when its entity and source match, and hit checks the stored
 * event afterward.
 */
package com.velnelia.temporal;

import com.velnelia.network.ChronoNetwork;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class SpellDeath {
    public static final int TICKS = 18;
    // Tracks the strike in progress so onDeath can attach the matching death event.
    private static final ThreadLocal<Strike> STRIKE = new ThreadLocal<>();

    private SpellDeath() {
    }

    public static void hit(Kind kind, LivingEntity target, DamageSource source, float damage, Vec3 direction) {
        // Offset from the entity's position to its box centre; e.g. a two-block-tall box centred
        // on its position gives (0, 1, 0).
        var pivot = target.getBoundingBox().getCenter().subtract(target.position());
        // Saved so that a nested hit on the same thread restores the outer strike in finally
        // instead of clearing it.
        var previous = STRIKE.get();
        var strike = new Strike(target, source);
        STRIKE.set(strike);
        try {
            target.hurt(source, damage);
            if (strike.death == null || strike.death.isCanceled() || !target.isDeadOrDying()
                    || !(target.level() instanceof ServerLevel) || target.isRemoved()) {
                return;
            }
            ChronoNetwork.broadcastPhaseStep(target, kind.payload, TICKS, List.of(pivot, direction.normalize()));
        } finally {
            if (previous == null) {
                STRIKE.remove();
            } else {
                STRIKE.set(previous);
            }
        }
    }

    public static void onDeath(LivingDeathEvent event) {
        var strike = STRIKE.get();
        // Identity checks, so only the source object passed to hurt in hit matches.
        if (strike != null && event.getEntity() == strike.target && event.getSource() == strike.source) {
            strike.death = event;
        }
    }

    public enum Kind {
        BOX(7, 1),
        YELLOW(8, 2),
        BLUE(9, 3);

        public final int payload;
        public final int shader;

        Kind(int payload, int shader) {
            this.payload = payload;
            this.shader = shader;
        }
    }

    private static final class Strike {
        private final LivingEntity target;
        private final DamageSource source;
        private LivingDeathEvent death;

        private Strike(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
        }
    }
}
