/*
 * Drives a gravity-free grid hunter through a four-phase cycle run only on the server: idle,
 * windup, dash and recover, with the phase, support face and planned endpoint kept in synced
 * entity data so clients can animate and preview it. `tick` dispatches on the phase, and `prepare`
 * picks a target, leads its motion, and locks a clear endpoint with `lockEndpoint`. `beginRush`
 * then starts the dash, and `rush` advances it each tick until it ends in recovery. Recovery plans
 * the next strike early so dashes can chain without returning to idle.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.temporal.shift.ShiftMotion;
import com.velnelia.tesseract.GridEncounterSpawns;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;
import com.velnelia.tesseract.GridSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Grid hunter that never uses gravity. It perches on a grid surface, locks onto a leading destination, dashes in a
 * straight path, then recovers.
 */
public final class TachyonInterceptor extends Monster implements GeoEntity, ChronomalMob {
    /**
     * Phase values stored in the synced PHASE slot; any other value is reset to IDLE by `tick`.
     */
    private static final int IDLE = 0, WINDUP = 1, DASH = 2, RECOVER = 3;
    private static final int WINDUP_TICKS = 12, RECOVERY_TICKS = 40;
    /**
     * Blocks moved per dash tick; a leg shorter than this is finished in one final step.
     */
    private static final double DASH_SPEED = 2.52D;
    private static final EntityDataAccessor<Integer> PHASE =
        SynchedEntityData.defineId(TachyonInterceptor.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Direction> SUPPORT =
        SynchedEntityData.defineId(TachyonInterceptor.class, EntityDataSerializers.DIRECTION);
    /**
     * Holds the locked endpoint as X/Y/Z doubles, or an empty tag when no dash is planned.
     */
    private static final EntityDataAccessor<CompoundTag> PREVIEW =
        SynchedEntityData.defineId(TachyonInterceptor.class, EntityDataSerializers.COMPOUND_TAG);

    private static final RawAnimation REST = RawAnimation.begin().thenLoop("animation.tachyon_interceptor.idle");
    private static final RawAnimation CHARGE = RawAnimation.begin().thenLoop("animation.tachyon_interceptor.windup");
    private static final RawAnimation BLITZ = RawAnimation.begin().thenLoop("animation.tachyon_interceptor.dash");
    private static final RawAnimation IMPACT = RawAnimation.begin().thenLoop("animation.tachyon_interceptor.recover");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.tachyon_interceptor.death");
    private static final RawAnimation CLOCK = RawAnimation.begin().thenLoop("animation.tachyon_interceptor.clock");
    private static final RawAnimation ROTOR = RawAnimation.begin().thenLoop("animation.tachyon_interceptor.tail_spin");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * `until` is a tickCount deadline for windup or recovery; `destination` is the locked
     * endpoint, null when none; `lastClear` and `dashOrigin` are fallback spots if a dash is
     * blocked; `hitDuringDash` limits each dash to one hit.
     */
    private int until; private Vec3 destination, lastClear, dashOrigin; private boolean hitDuringDash;

    public TachyonInterceptor(EntityType<? extends TachyonInterceptor> type, Level level) { super(type, level); setNoGravity(true); }
    /**
     * Follow range 24 matches the 24-block player search used outside the grid; knockback
     * resistance 1 keeps hits from shoving it off its line.
     */
    public static AttributeSupplier.Builder attributes() { return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 40).add(Attributes.ARMOR, 5).add(Attributes.ATTACK_DAMAGE, 15).add(Attributes.FOLLOW_RANGE, 24).add(Attributes.KNOCKBACK_RESISTANCE, 1); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PHASE, IDLE).define(SUPPORT, Direction.DOWN).define(PREVIEW, new CompoundTag()); }
    /**
     * Returns DOWN while entityData is still null, so bounding-box code can run before synced data
     * exists.
     */
    public Direction supportFace() { return entityData == null ? Direction.DOWN : entityData.get(SUPPORT); }
    public int phase() { return entityData.get(PHASE); }
    public boolean isDashing() { return phase() == DASH; }
    /**
     * Returns null when the tag has no X key, which is the state after a dash clears the preview.
     */
    public Vec3 previewPosition() { var tag = entityData.get(PREVIEW); return tag.contains("X") ? new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")) : null; }
    /**
     * Setting SUPPORT here also rebuilds the bounding box through `onSyncedDataUpdated`.
     */
    public void applyPreviewPose(Direction face, int phase) { entityData.set(SUPPORT, face); entityData.set(PHASE, phase); }

    @Override protected AABB makeBoundingBox() { return supportFace() == Direction.DOWN ? super.makeBoundingBox() : GridMobSurfaces.bounds(this, position(), supportFace()); }
    /**
     * Runs on both sides, so a face change received by a client reshapes its box too.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); if (key.equals(SUPPORT)) setBoundingBox(makeBoundingBox()); }
    /**
     * While dashing, only damage that bypasses invulnerability gets through; otherwise the normal
     * hurt logic applies.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return (!isDashing() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) && super.hurt(source, amount); }
    /**
     * Vanilla movement is disabled; the position changes only through `setPos` in `rush`.
     */
    @Override public void travel(Vec3 input) {}

    @Override public void tick() {
        // Client instances return here and only follow the synced phase and face.
        super.tick(); if (!(level() instanceof ServerLevel level) || !isAlive() || isNoAi()) return;
        setDeltaMovement(Vec3.ZERO);
        var bounds = getBoundingBox(); var center = bounds.getCenter();
        BlockPos room = GridSpace.insideDimension(this) ? GridSpace.center(BlockPos.containing(center)) : null;
        switch (phase()) {
            case IDLE -> prepare(level, room, center, false);
            case WINDUP -> { if (tickCount >= until) beginRush(level); }
            case DASH -> rush(level);
            case RECOVER -> {
                // Compute the next strike during the last part of recovery.
                if (tickCount >= until - WINDUP_TICKS && destination == null) prepare(level, room, center, true);
                // Chains straight into a new dash if planning succeeded, else drops to IDLE, where
                // `prepare` keeps retrying each tick.
                if (tickCount >= until) { if (destination != null) beginRush(level); else entityData.set(PHASE, IDLE); }
            }
            default -> entityData.set(PHASE, IDLE);
        }
    }

    private void prepare(ServerLevel level, BlockPos room, Vec3 center, boolean recovering) {
        var target = room != null ? GridEncounterSpawns.gridTarget(this, level, room) : level.getNearestPlayer(this, 24D);
        // Creative and spectator players are ignored, leaving the phase unchanged.
        if (target == null || !target.isAlive() || (target instanceof Player player && (player.isCreative() || player.isSpectator()))) return;

        var targetFace = room == null ? Direction.DOWN : GridMobSurfaces.targetFace(room, target);
        var start = target.getBoundingBox().getCenter(); var velocity = GridMobSurfaces.tangent(target.getKnownMovement(), targetFace);
        // Velocities over 1 block per tick are dropped, so lead is 0 and the target's center is
        // used as it stands.
        if (velocity.lengthSqr() > 1D) velocity = Vec3.ZERO; // Movement this large gives no lead point.
        // Lead is 16 ticks of motion, capped at 5: speed 0.2 gives 3.2 blocks, while 0.4 would
        // give 6.4 and is capped to 5.
        double lead = Math.min(5D, velocity.length() * 16D);
        Vec3 tangentTarget = start.add(velocity.normalize().scale(lead));
        if (room != null && !GridMobSurfaces.inside(room, tangentTarget)) tangentTarget = start;
        // A point within 0.2 blocks of the center would give no usable direction, so aim 0.8
        // blocks away from the target face instead.
        if (tangentTarget.distanceToSqr(center) < 0.04D) tangentTarget = center.relative(targetFace.getOpposite(), 0.8D);
        // The support face only switches if the box for that face is clear at the current
        // position.
        if (ShiftMotion.clear(this, GridMobSurfaces.bounds(this, position(), targetFace))) entityData.set(SUPPORT, targetFace);

        Vec3 direction = tangentTarget.subtract(center).normalize();
        // Overshoots the aim point by 2 blocks, capped at 24: a 10-block gap gives 12, and a
        // 30-block gap gives 24.
        double stopDistance = Math.min(24D, tangentTarget.distanceTo(center) + 2D);
        Vec3 desired = position().add(direction.scale(stopDistance)); destination = lockEndpoint(room, desired);
        // No clear endpoint means no dash; the phase is left as it was, so planning is retried
        // next tick.
        if (destination == null) return;
        var preview = new CompoundTag(); preview.putDouble("X", destination.x); preview.putDouble("Y", destination.y); preview.putDouble("Z", destination.z);
        entityData.set(PREVIEW, preview);
        var destinationLocal = GridGravity.rotate(GridGravity.alignment(supportFace()).conjugate(), destination.subtract(position()));
        // Face the destination within the frame of the support face.
        float yaw = (float) Math.toDegrees(Math.atan2(-destinationLocal.x, destinationLocal.z));
        setYRot(yaw); setYBodyRot(yaw); setYHeadRot(yaw);
        // During recovery the RECOVER deadline is kept and the phase is not changed; the dash
        // begins when recovery ends.
        if (!recovering) { until = tickCount + WINDUP_TICKS; entityData.set(PHASE, WINDUP); }
        level.playSound(null, blockPosition(), ChronoSounds.CLOCK_TICK.get(), SoundSource.HOSTILE, 0.8F, 1.65F);
    }

    /**
     * Pulls the desired endpoint back toward the entity in half-block steps until its box is clear and inside the room.
     */
    private Vec3 lockEndpoint(BlockPos room, Vec3 desired) {
        // Unit vector pointing from the desired endpoint back toward the current position.
        Vec3 backward = position().subtract(desired).normalize();
        double backDistance = 0D;
        // Nine tries, at back-offs of 0 to 4 blocks.
        for (int step = 0; step <= 8; ++step, backDistance += 0.5D) {
            var point = desired.add(backward.scale(backDistance));
            // Truncation must never make the endpoint equal to, or beyond, the entity's starting center.
            if (point.subtract(position()).dot(backward) >= -0.4D) return null;
            var bounds = getBoundingBox().move(point.subtract(position()));
            if ((room == null || GridMobSurfaces.inside(room, bounds.getCenter())) && ShiftMotion.clear(this, bounds)) return point;
        }
        return null;
    }

    /**
     * Calls `rush` at once, so the first step happens on the same tick the windup ends.
     */
    private void beginRush(ServerLevel level) { dashOrigin = lastClear = position(); hitDuringDash = false; entityData.set(PHASE, DASH); level.playSound(null, blockPosition(), ChronoSounds.TEMPORAL_CRACK.get(), SoundSource.HOSTILE, 0.8F, 1.55F); rush(level); }
    private void rush(ServerLevel level) {
        if (destination != null) {
            // For a 7-block leg, steps of 2.52 and 2.52 leave 1.96, which is taken as the final
            // step on the third call.
            Vec3 remaining = destination.subtract(position()); boolean finalStep = remaining.lengthSqr() <= DASH_SPEED * DASH_SPEED;
            Vec3 step = finalStep ? remaining : remaining.normalize().scale(DASH_SPEED); var aabb = getBoundingBox(); var candidate = aabb.move(step);
            // Intermediate steps only need loaded chunks and may pass through obstacles; only the
            // final box must be clear.
            if (ShiftMotion.isLoaded(level, candidate) && (!finalStep || ShiftMotion.clear(this, candidate))) {
                if (!hitDuringDash) {
                    // Sweeps the pre-move box along the step for the first living non-creative,
                    // non-spectator player, or for a decoy this entity can attack.
                    var contact = ShiftMotion.firstContact(this, aabb, step, victim ->
                        victim.isAlive() && (victim instanceof Player player && !player.isCreative() && !player.isSpectator()
                            || victim instanceof ParadoxDecoyEntity && canAttack(victim)));
                    if (contact != null) {
                        var victim = contact.target(); TimeParadoxEntity.spawnBlueImpact(level, victim.getBoundingBox().getCenter());
                        doHurtTarget(victim); hitDuringDash = true;
                    }
                }
                // `lastClear` tracks the latest clear spot so a blocked dash can retreat there.
                setPos(finalStep ? destination : position().add(step)); if (ShiftMotion.clear(this, getBoundingBox())) lastClear = position();
                // Stays in DASH and continues next tick.
                if (!finalStep) return;
            } else {
                // On a blocked or unloaded step, tries to settle near the last clear spot, then
                // near the dash start; if both fail, it stays where it is.
                var recovery = ShiftMotion.clearPositionNear(this, lastClear); if (recovery == null) recovery = ShiftMotion.clearPositionNear(this, dashOrigin);
                if (recovery != null) setPos(recovery);
            }
        }
        // Reached after a final step, a blocked step, or with no destination; it clears the plan
        // and preview and starts a 40-tick recovery.
        until = tickCount + RECOVERY_TICKS; destination = null; entityData.set(PREVIEW, new CompoundTag()); entityData.set(PHASE, RECOVER);
        Vec3 stop = getBoundingBox().getCenter(); level.sendParticles(ChronoParticleRegistry.TEMPORAL_SPARK.get(), stop.x, stop.y, stop.z, 15, 0.30D, 0.32D, 0.30D, 0.09D);
        level.playSound(null, blockPosition(), ChronoSounds.TEMPORAL_RELEASE.get(), SoundSource.HOSTILE, 0.9F, 0.75F);
    }

    /**
     * Treats every entity accepted by `ChronomalMob.is` as an ally.
     */
    @Override public boolean isAlliedTo(Entity entity) { return ChronomalMob.is(entity) || super.isAlliedTo(entity); }
    /**
     * The base tickDeath raises deathTime, so this plays the death effect only on the first death
     * tick.
     */
    @Override protected void tickDeath() { if (deathTime == 0) TemporalBlink.deathFx(this); super.tickDeath(); }
    /**
     * The movement controller blends over 2 ticks and picks a clip by phase, with death taking
     * priority; clock and tail-spin loop without stopping.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { controllers.add(new AnimationController<>(this, "movement", 2, state -> state.setAndContinue(isDeadOrDying() ? DEATH : switch (phase()) { case WINDUP -> CHARGE; case DASH -> BLITZ; case RECOVER -> IMPACT; default -> REST; }))); controllers.add(new AnimationController<>(this, "clock", 0, state -> state.setAndContinue(CLOCK))); controllers.add(new AnimationController<>(this, "tail_spin", 0, state -> state.setAndContinue(ROTOR))); }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
