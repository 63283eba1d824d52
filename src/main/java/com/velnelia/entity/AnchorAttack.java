/*
 * Drives a mob's charge-and-drop attack on one player, with tick called once per server tick. The
 * mob locks onto the nearest eligible player within 20 blocks and hops to a spot above them at
 * most every 18 ticks. It builds charge while within 4 blocks, and the charge feeds a 0 to 5
 * pressure level through SandsOfTime. At full charge the player is frozen; if a clear drop path
 * exists, the mob slides down onto them over DROP_TICKS ticks and deals anvil damage. All progress
 * is kept in the instance fields between ticks.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.temporal.SandsOfTime;
import com.velnelia.tesseract.GridEncounterSpawns;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;
import com.velnelia.tesseract.GridSpace;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

final class AnchorAttack {
    static final int CHARGE_TICKS = 60;
    /**
     * Charge rises by 2 on each eligible tick and falls by 1 otherwise, so it fills from 0 in
     * CHARGE_TICKS (60) ticks but takes 120 ticks to drain.
     */
    private static final int FULL_CHARGE = CHARGE_TICKS * 2;
    private static final int STUN_TICKS = 80;
    private static final float STASIS_HEALTH = 20F;
    private static final float IMPACT_DAMAGE = 20F;
    /**
     * Compared against squared center-to-center distance, so 16 means within 4 blocks.
     */
    private static final double RADIUS_SQUARED = 16;
    private static final int DROP_TICKS = 8;

    /**
     * The locked player is looked up again every tick, so one who is no longer in this level reads
     * as null.
     */
    private UUID targetId;
    private int charge;
    /**
     * Game time before which charging is paused; it is set STUN_TICKS ahead after a drop or an
     * aborted freeze.
     */
    private long retryAfter;
    /**
     * Nonzero only while a drop is in progress, where it marks the tick on which the hit is
     * checked.
     */
    private long impactAt;
    private long nextFollow;
    /**
     * Landing point recorded by overhead when it finds a drop path; drop moves the mob toward it.
     */
    private Vec3 contact;

    void tick(GridEncounterMob anchor, ServerLevel level) {
        var time = level.getGameTime();
        var target = targetId != null && level.getEntity(targetId) instanceof ServerPlayer player ? player : null;
        // An active drop takes over the whole tick and skips the difficulty and range checks.
        if (impactAt > 0) {
            drop(anchor, level, target, time);
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            resetCharge(anchor, target);
            return;
        }
        // Losing the target does not end the lock at once: while charge remains, it drains by one
        // per tick and the lock holds, and only at 0 does the mob search again.
        if (!canFollow(anchor, target)) {
            if (target != null && target.isAlive() && charge > 0) {
                decay(anchor, target);
                if (charge > 0) {
                    return;
                }
            }
            resetCharge(anchor, target);
            // Candidates are filtered by center distance of 20 blocks or less, but the nearest is
            // chosen by distanceToSqr from the mob's position.
            target = level.getEntitiesOfClass(ServerPlayer.class, anchor.getBoundingBox().inflate(20),
                            player -> GridEncounterSpawns.canAnchorFollow(anchor, player)
                                    && centerDistanceSquared(anchor, player) <= 400)
                    .stream().min(Comparator.comparingDouble(anchor::distanceToSqr)).orElse(null);
            if (target == null) {
                return;
            }
            targetId = target.getUUID();
        }
        var inRange = centerDistanceSquared(anchor, target) <= RADIUS_SQUARED;
        follow(anchor, level, target, time);
        // Out of range, during the retry cooldown, or while the player is already in stasis,
        // charge drains instead of rising, while follow above still keeps the mob hovering.
        if (!inRange || time < retryAfter || target.hasEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS)) {
            decay(anchor, target);
            return;
        }
        charge = Math.min(FULL_CHARGE, charge + 2);
        if (charge < FULL_CHARGE) {
            updatePressure(anchor, target);
            return;
        }
        var frozen = SandsOfTime.freeze(target, STUN_TICKS, STASIS_HEALTH);
        SandsOfTime.clearAnchorPressure(anchor, target);
        // On success the charge and lock stay until finish; otherwise both reset and charging
        // waits STUN_TICKS. A freeze result no greater than DROP_TICKS also aborts the drop.
        if (frozen <= DROP_TICKS || !beginDrop(anchor, level, target, time)) {
            resetCharge(anchor, target);
            retryAfter = time + STUN_TICKS;
        }
    }

    private void decay(GridEncounterMob anchor, ServerPlayer target) {
        if (charge > 0) {
            charge--;
            updatePressure(anchor, target);
        }
    }

    private void updatePressure(GridEncounterMob anchor, ServerPlayer target) {
        // Integer division maps charge 0..120 to levels 0..5, e.g. 60 gives 300/120 = 2 and 119
        // gives 4. Level 5 is never sent from here, because a full charge goes straight to the
        // freeze.
        SandsOfTime.anchorPressure(anchor, target, charge * 5 / FULL_CHARGE);
    }

    private void follow(GridEncounterMob anchor, ServerLevel level, ServerPlayer target, long time) {
        if (time < nextFollow) {
            return;
        }
        // It blinks only when the best spot is more than 1.45 blocks away (2.1025 squared).
        nextFollow = time + 18;
        var position = overhead(anchor, level, target, false);
        if (position != null && anchor.position().distanceToSqr(position) > 2.1025) {
            TemporalBlink.move(anchor, position);
        }
    }

    private boolean beginDrop(GridEncounterMob anchor, ServerLevel level, ServerPlayer target, long time) {
        var launch = overhead(anchor, level, target, true);
        if (launch == null) {
            return false;
        }
        var down = GridGravity.active(target) ? GridGravity.down(target) : Direction.DOWN;
        // It blinks to the launch point unless already within 0.1 blocks, then schedules the
        // impact DROP_TICKS later.
        if (anchor.position().distanceToSqr(launch) > 1.0E-2) {
            TemporalBlink.move(anchor, launch);
        }
        impactAt = time + DROP_TICKS;
        anchor.setDropDirection(down);
        return true;
    }

    private Vec3 overhead(GridEncounterMob anchor, ServerLevel level, ServerPlayer target, boolean dropping) {
        // Works in the target's gravity frame when GridGravity is active: end sits 0.25 blocks
        // against gravity from the target's center and is lowered on world Y by half the mob's
        // height. Launch points are tried 3, 2.5, 2 and 1.5 blocks further against gravity,
        // highest first.
        var down = GridGravity.active(target) ? GridGravity.down(target) : Direction.DOWN;
        var center = target.getBoundingBox().getCenter();
        var end = center.relative(down.getOpposite(), .25)
                .add(0, -anchor.getBbHeight() / 2, 0);
        for (var height : new double[]{3, 2.5, 2, 1.5}) {
            var launch = end.relative(down.getOpposite(), height);
            // For a drop the box spans from end to launch, so the whole fall path must be clear;
            // for following, only the box at launch is tested.
            var box = dropping ? anchor.boundsAt(end, Direction.DOWN).expandTowards(launch.subtract(end))
                    : anchor.boundsAt(launch, Direction.DOWN);
            // Inside the grid dimension, the box center and its two opposite corners must also lie
            // within the mob's home surfaces.
            if (level.hasChunkAt(BlockPos.containing(launch)) && level.noCollision(anchor, box)
                    && (!GridSpace.insideDimension(anchor)
                    || (GridMobSurfaces.inside(anchor.home(), box.getCenter())
                    && GridMobSurfaces.inside(anchor.home(), new Vec3(box.minX, box.minY, box.minZ))
                    && GridMobSurfaces.inside(anchor.home(), new Vec3(box.maxX, box.maxY, box.maxZ))))) {
                if (dropping) {
                    contact = end;
                }
                return launch;
            }
        }
        return null;
    }

    private void drop(GridEncounterMob anchor, ServerLevel level, ServerPlayer target, long time) {
        if (target == null || !target.isAlive() || !target.hasEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS)) {
            finish(anchor, target, time);
            return;
        }
        // Moves a 1/remaining share of the gap each tick so the mob reaches contact on the impact
        // tick: with impactAt = T+8, the tick at T+1 covers 1/8 and the tick at T+8 covers the
        // rest. Collisions can stop it short.
        var remaining = Math.max(1L, impactAt - time + 1);
        anchor.move(MoverType.SELF,
                contact.subtract(anchor.position()).scale(1 / (double) remaining));
        var center = anchor.getBoundingBox().getCenter();
        level.sendParticles(ChronoParticleRegistry.TEMPORAL_SPARK.get(), center.x, center.y, center.z,
                4, .23, .23, .23, 0);
        if (time < impactAt) {
            return;
        }
        // Damage lands only if the mob ended within about 0.95 blocks of contact; either way,
        // finish clears the attack.
        if (anchor.position().distanceToSqr(contact) < .9) {
            level.playSound(null, anchor.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1, .85F);
            var flash = ChronoEntityTypeRegistry.TIME_PARADOX.get().create(level);
            if (flash != null) {
                flash.configure(1.7F);
                flash.setPos(center.add(0, -TimeParadoxEntity.CENTER_HEIGHT, 0));
                level.addFreshEntity(flash);
            }
            target.hurt(level.damageSources().anvil(anchor), IMPACT_DAMAGE);
        }
        finish(anchor, target, time);
    }

    private static boolean canFollow(GridEncounterMob anchor, ServerPlayer target) {
        return target != null && GridEncounterSpawns.canAnchorFollow(anchor, target)
                && centerDistanceSquared(anchor, target) <= 400;
    }

    private static double centerDistanceSquared(GridEncounterMob anchor, ServerPlayer player) {
        return anchor.getBoundingBox().getCenter().distanceToSqr(player.getBoundingBox().getCenter());
    }

    private void resetCharge(GridEncounterMob anchor, ServerPlayer target) {
        // Pressure is cleared only when a target is known, while targetId and charge always reset.
        if (target != null) {
            SandsOfTime.clearAnchorPressure(anchor, target);
        }
        targetId = null;
        charge = 0;
    }

    /**
     * Ends a drop or an aborted freeze and starts the STUN_TICKS cooldown; setting impactAt to 0
     * returns tick to normal charging.
     */
    private void finish(GridEncounterMob anchor, ServerPlayer target, long time) {
        resetCharge(anchor, target);
        impactAt = 0;
        anchor.setDropDirection(null);
        retryAfter = time + STUN_TICKS;
    }
}
