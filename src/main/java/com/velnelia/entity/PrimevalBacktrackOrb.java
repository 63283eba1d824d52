/*
 * A boss-owned magic projectile that ignores gravity and blocks and is never saved. It is
 * discarded once its owner is missing or dead, its flight passes 145 ticks, or it leaves the
 * owner's primeval room envelope. Each server tick it sweeps its own motion segment against the
 * inflated boxes of live, non-creative, non-spectator players the boss counts as combatants, then
 * hands the nearest one to onHitEntity. A hit asks the boss to rewind that player and then runs
 * the shared impact handling.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoParticleRegistry;

import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A slow chronal orb thrown by a {@link GridBoss}: it flies through blocks,
 * strikes only living combatants of the boss's arena, and rewinds the player
 * it hits.
 */
public final class PrimevalBacktrackOrb extends AbstractMagicProjectile {
    /** Hit radius added around each combatant's box. */
    public static final float RADIUS = 0.92f;

    /** Longest flight, in ticks, before the orb is discarded. */
    private static final int MAX_FLIGHT_TICKS = 145;

    public PrimevalBacktrackOrb(EntityType<? extends PrimevalBacktrackOrb> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override public float getSpeed() { return 0.36f; }
    public boolean collidesWithBlocks() { return false; }
    /**
     * It is never written to chunk saves, so an orb that unloads simply ends.
     */
    @Override public boolean shouldBeSaved() { return false; }

    @Override
    public void checkDespawn() {
        if (level().isClientSide) return;
        // A missing or dead owner also ends the orb, because hit detection and the rewind both
        // need the boss.
        if (!(getOwner() instanceof GridBoss boss) || !boss.isAlive()
                || tickCount > MAX_FLIGHT_TICKS || !boss.primevalRoom().withinEnvelope(position())) {
            this.discard();
        }
    }

    @Override
    public void handleHitDetection() {
        // Without a boss owner, or off the server, no hit is ever checked.
        if (!(level() instanceof ServerLevel sl) || !(getOwner() instanceof GridBoss boss)) return;
        // Sweep this tick's segment against each combatant's inflated box;
        // only the nearest entry point counts.
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        ServerPlayer nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (ServerPlayer p : sl.players()) {
            if (!p.isAlive() || p.isCreative() || p.isSpectator()
                    || !boss.containsCombatant(p.getBoundingBox().getCenter())) continue;
            AABB hit = p.getBoundingBox().inflate(RADIUS);
            // If the start point is already inside the inflated box, the entry distance is 0 and
            // that player wins. Otherwise clip gives the first point where the segment enters the
            // box, or null if it misses.
            Vec3 entry = hit.contains(from) ? from
                    : hit.clip(from, to).orElse(null);
            // Example: boxes entered 0.1 and 0.3 blocks along the segment pick the 0.1 player. On
            // a tie the first player met is kept, since the test is strict.
            if (entry != null && from.distanceToSqr(entry) < best) {
                nearest = p;
                best = from.distanceToSqr(entry);
            }
        }
        // At most one player is struck per tick.
        if (nearest != null) onHitEntity(new EntityHitResult(nearest));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        if (hit.getEntity() instanceof ServerPlayer player
                && getOwner() instanceof GridBoss boss) {
            boss.primevalRewind(player);
        }
        // This runs for every hit, so the orb's impact handling always follows any rewind.
        consumeEntityImpact(hit, true);
    }

    @Override
    public void trailParticles() {
        // The trail starts one tick's motion behind the orb.
        Vec3 behind = position().subtract(getDeltaMovement());
        level().addParticle(ChronoParticleRegistry.TEMPORAL_WISP_GOLD.get(),
                behind.x, behind.y, behind.z, 0, 0.02, 0);
        // Sparks scattered within the hit radius.
        for (int i = 0; i < 3; i++) {
            // Offsets span minus RADIUS to plus RADIUS on each axis, so the sparks fill the cube
            // around the hit zone.
            level().addParticle(ChronoParticleRegistry.TEMPORAL_SPARK.get(),
                    behind.x + (random.nextDouble() * 2 - 1) * RADIUS,
                    behind.y + (random.nextDouble() * 2 - 1) * RADIUS,
                    behind.z + (random.nextDouble() * 2 - 1) * RADIUS,
                    0, -0.035, 0);
        }
    }

    @Override
    public void impactParticles(double x, double y, double z) {
        // Runs on the server only; sendParticles relays the 18 wisps to nearby clients.
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ChronoParticleRegistry.TEMPORAL_WISP_GOLD.get(),
                    x, y, z, 18, 0.55, 0.55, 0.55, 0.06);
        }
    }

    @Override
    public Optional<Holder<SoundEvent>> getImpactSound() {
        return Optional.of(Holder.direct(SoundEvents.AMETHYST_BLOCK_BREAK));
    }
}
