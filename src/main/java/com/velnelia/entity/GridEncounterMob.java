/*
 * Implements three room-bound hostile mobs, sentinel, anchor and parasite, which float without
 * gravity, can stand on any of six faces and animate through GeckoLib. The server tick first
 * settles home, then branches by kind. The anchor hands off to AnchorAttack. The sentinel lands
 * once, then runs SentinelHunt while its guard charges from standing still. The parasite cycles
 * through decoys, blinks, strikes and queued escapes. Support face, moving flag, guard charge,
 * drop direction and projection flag are synced to clients, where they drive the bounding box and
 * animations. Entity events 88 and MIRAGE_SHIFT start short client-side hide and snap countdowns.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.tesseract.GridEncounterSpawns;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridSpace;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class GridEncounterMob extends Monster implements GeoEntity {
    /** Ticks a sentinel must stand still until its guard is fully charged. */
    private static final int GUARD_TICKS = 80;
    /** Delay in ticks between the parasite's blinks and strikes in combat. */
    private static final int PARASITE_COMBAT_DELAY = 30;
    /** Entity event id sent when the mob jumps to a new position as a mirage. */
    private static final byte MIRAGE_SHIFT = 89;

    /** Resolution of the synced guard charge. */
    private static final int GUARD_VISUAL_STEPS = 16;

    /**
     * Health, armor and damage feed attributes(); animation names come from id, for example
     * "animation.brass_sentinel.idle".
     */
    public enum Kind {
        SENTINEL("brass_sentinel", 100, 10, 18),
        ANCHOR("time_anchor", 80, 15, 1),
        PARASITE("chrono_parasite", 40, 8, 10);

        public final String id;
        final double health;
        final double armor;
        final double damage;
        final RawAnimation idle;
        final RawAnimation move;
        final RawAnimation clock;
        final RawAnimation death;

        Kind(String id, double health, double armor, double damage) {
            this.id = id;
            this.health = health;
            this.armor = armor;
            this.damage = damage;
            idle = RawAnimation.begin().thenLoop("animation." + id + ".idle");
            move = RawAnimation.begin().thenLoop("animation." + id + ".move");
            clock = RawAnimation.begin().thenLoop("animation." + id + ".clock");
            death = RawAnimation.begin().thenPlayAndHold(
                "animation." + id + ".death");
        }
    }

    /**
     * Holds guardFraction times GUARD_VISUAL_STEPS, truncated, so it ranges from 0 to 16.
     */
    private static final EntityDataAccessor<Integer> GUARD_CHARGE =
        SynchedEntityData.defineId(GridEncounterMob.class,
            EntityDataSerializers.INT);
    /**
     * Stores the direction's 3D data value plus one, so 0 can mean no direction.
     */
    private static final EntityDataAccessor<Integer> DROP_DIRECTION =
        SynchedEntityData.defineId(GridEncounterMob.class,
            EntityDataSerializers.INT);
    /**
     * Holds a 3D data value and defaults to DOWN, which keeps the vanilla bounding box.
     */
    private static final EntityDataAccessor<Integer> SUPPORT_FACE =
        SynchedEntityData.defineId(GridEncounterMob.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> PROJECTION =
        SynchedEntityData.defineId(GridEncounterMob.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MOVING =
        SynchedEntityData.defineId(GridEncounterMob.class,
            EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Room or patrol origin this mob belongs to. */
    private BlockPos home;
    /** Null means the mob was not spawned by a room. */
    private BlockPos sourceRoom;
    /** Set on projections: the mob this one is a copy of. */
    private UUID trueCore;
    /**
     * Game-time ticks used only by the parasite: when it may next blink, next hit, start attacking
     * after a blink, and cast decoys again.
     */
    private long nextBlink;
    private long nextHit;
    private long attackStarts;
    private long nextDecoys;
    /**
     * Client-only countdowns started by entity events and decremented each client tick.
     */
    private int clientHiddenTicks;
    private int clientMirageTicks;
    private AnchorAttack anchorAttack;
    private final SentinelHunt sentinelHunt = new SentinelHunt();
    /**
     * escapeAt 0 means no escape is queued; escapeFrom is the threat position handed to
     * parasiteEscape when the escape fires.
     */
    private long escapeAt;
    private Vec3 escapeFrom;
    /**
     * Where and since when the sentinel has stood still; guardFraction measures from
     * stationarySince.
     */
    private Vec3 stationaryPosition;
    private long stationarySince;
    /**
     * Triggers the one-time landing on the first server tick; loading a saved support face clears
     * it.
     */
    private boolean checkInitialSupport = true;

    public GridEncounterMob(EntityType<? extends GridEncounterMob> type, Level level) {
        super(type, level);
        setNoGravity(true);
        setPersistenceRequired();
    }

    /**
     * Any entity type other than the sentinel and anchor types is treated as a parasite.
     */
    public Kind kind() {
        if (getType() == ChronoEntityTypeRegistry.BRASS_SENTINEL.get()) return Kind.SENTINEL;
        if (getType() == ChronoEntityTypeRegistry.TIME_ANCHOR.get()) return Kind.ANCHOR;
        return Kind.PARASITE;
    }

    /**
     * Knockback resistance 1 keeps hits from pushing the mob, in line with movement being set by
     * the encounter logic alone.
     */
    public static AttributeSupplier.Builder attributes(Kind kind) {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, kind.health)
            .add(Attributes.ARMOR, kind.armor)
            .add(Attributes.ATTACK_DAMAGE, kind.damage)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1);
    }

    /**
     * Binds this entity to its room and the room that spawned it (null for standalone).
     * A non-null core marks this entity as a projection.
     */
    public void placeInRoom(BlockPos room, BlockPos source, UUID core) {
        home = room;
        sourceRoom = source;
        trueCore = core;
        // Mirrors the core into synced data so clients see the projection flag; hurt and
        // shouldDropLoot read it from there.
        entityData.set(PROJECTION, core != null);
    }

    public BlockPos home() {
        return home;
    }

    public BlockPos sourceRoom() {
        return sourceRoom;
    }

    public boolean isStandalone() {
        return sourceRoom == null;
    }

    public UUID trueCore() {
        return trueCore;
    }

    public boolean isProjection() {
        return entityData.get(PROJECTION);
    }

    public boolean isHiddenForBlink() {
        return clientHiddenTicks > 0;
    }

    public boolean isMirageShifting() {
        return clientMirageTicks > 0;
    }

    public boolean isMovingForAnimation() {
        return entityData.get(MOVING);
    }

    /** Guard charge from 0 to 1, for rendering. */
    public float guardCharge() {
        // For example, a synced 8 gives 0.5.
        return entityData.get(GUARD_CHARGE) / (float) GUARD_VISUAL_STEPS;
    }

    /** Sets a display pose for previews. */
    public void applyPreviewPose(Direction face, boolean moving, float guard) {
        setSupportFace(face);
        entityData.set(MOVING, moving);
        entityData.set(GUARD_CHARGE,
            Math.round(guard * GUARD_VISUAL_STEPS));
    }

    /**
     * 0 decodes to null, any other value to the direction with data value one lower.
     */
    public Direction dropDirection() {
        int value = entityData.get(DROP_DIRECTION);
        return value == 0 ? null : Direction.from3DDataValue(value - 1);
    }

    void setDropDirection(Direction direction) {
        entityData.set(DROP_DIRECTION,
            direction == null ? 0 : direction.get3DDataValue() + 1);
    }

    /** Face this mob currently stands on. */
    public Direction supportFace() {
        // Falls back to DOWN while entityData is still null, so makeBoundingBox still works if it
        // runs before synced data exists.
        return entityData == null ? Direction.DOWN :
            Direction.from3DDataValue(entityData.get(SUPPORT_FACE));
    }

    public void setSupportFace(Direction face) {
        entityData.set(SUPPORT_FACE, face.get3DDataValue());
    }

    /** Bounding box for the given position standing on the given face. */
    public AABB boundsAt(Vec3 position, Direction face) {
        // The box is built around the body centre, half the height above the position, so it can
        // be rotated for other faces.
        Vec3 body = position.add(0, getBbHeight() / 2.0f, 0);
        return GridGravity.boundsAt(body, face, getBbHeight(), getBbWidth());
    }

    @Override
    protected AABB makeBoundingBox() {
        Direction face = supportFace();
        return face == Direction.DOWN ? super.makeBoundingBox() :
            boundsAt(position(), face);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key.equals(SUPPORT_FACE)) {
            // Rebuild the box so it matches the new support face.
            setBoundingBox(makeBoundingBox());
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Event 88 hides the mob for 4 client ticks and shows blink particles; a mirage shift
        // clears any hiding and starts a 5-tick snap window.
        if (id == TemporalBlink.EVENT) {
            clientHiddenTicks = TemporalBlink.HIDE_TICKS;
            TemporalBlink.particles(this);
        } else if (id == MIRAGE_SHIFT) {
            clientMirageTicks = 5;
            clientHiddenTicks = 0;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /**
     * Clearing motion and flagging an impulse sends the new position at once; the broadcast event
     * opens the client snap window in lerpTo.
     */
    void mirageShift(ServerLevel level, Vec3 point) {
        setPos(point);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
        level.broadcastEntityEvent(this, MIRAGE_SHIFT);
    }

    /**
     * While mirage shifting, the client snaps to the new position instead of
     * interpolating towards it.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        if (isMirageShifting()) {
            // Zero steps, plus setOldPosAndRot, leave no old position to blend from, so the mob
            // appears at the new spot in the same frame.
            super.lerpTo(x, y, z, yaw, pitch, 0);
            setPos(x, y, z);
            setYRot(yaw);
            setXRot(pitch);
            setOldPosAndRot();
        } else {
            super.lerpTo(x, y, z, yaw, pitch, steps);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PROJECTION, false).define(MOVING, false)
            .define(SUPPORT_FACE, Direction.DOWN.get3DDataValue());
        builder.define(GUARD_CHARGE, 0).define(DROP_DIRECTION, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only count down timers and draw particles; all behaviour below runs on the
        // server.
        if (level().isClientSide()) {
            if (clientHiddenTicks > 0) clientHiddenTicks--;
            if (clientMirageTicks > 0) clientMirageTicks--;
            // The parasite shows no ambient particles.
            if (isAlive() && !isInvisible() && kind() != Kind.PARASITE) {
                TemporalBlink.ambientParticles(this);
            }
            return;
        }
        if (!(level() instanceof ServerLevel server) || !isAlive()) return;

        // Movement is driven entirely by the encounter logic below.
        setDeltaMovement(Vec3.ZERO);
        if (home == null) {
            // Inside the grid dimension home is the centre of the current grid cell; elsewhere it
            // is the mob's own block.
            home = GridSpace.insideDimension(this) ? GridSpace.center(
                blockPosition()) : blockPosition().immutable();
        }
        GridEncounterSpawns.unlinkSavedParasite(this, server);
        long now = server.getGameTime();
        if (kind() == Kind.SENTINEL) {
            if (checkInitialSupport) {
                checkInitialSupport = false;
                // Landing is tried once; if it returns null the sentinel keeps its current face
                // and position.
                var first = GridEncounterSpawns.initialSentinelLanding(
                    this, server);
                if (first != null) {
                    setSupportFace(first.support());
                    setPos(first.position());
                }
            }
            updateGuard(now);
            // Once the guard is fully charged, shed sand grains every twelve ticks.
            if (tickCount % 12 == 0 && now - stationarySince >= GUARD_TICKS) {
                Vec3 center = getBoundingBox().getCenter();
                server.sendParticles(ChronoParticleRegistry.TEMPORAL_SAND_GRAIN.get(),
                    center.x, center.y, center.z, 4,
                    getBbWidth() * 0.6, getBbHeight() * 0.36,
                    getBbWidth() * 0.6, 0.015);
            }
        }

        if (kind() == Kind.ANCHOR) {
            // Created lazily and kept between ticks. The anchor counts as moving only while a drop
            // direction is set, and it returns before targeting.
            if (anchorAttack == null) anchorAttack = new AnchorAttack();
            anchorAttack.tick(this, server);
            entityData.set(MOVING, dropDirection() != null);
            return;
        }

        LivingEntity target = GridEncounterSpawns.target(this, server);
        // Targeting may remove this mob; stop if it did.
        if (isRemoved()) return;
        if (kind() == Kind.SENTINEL) {
            // updateGuard runs both before and after the hunt, so any step taken this tick resets
            // stationarySince before the charge is synced.
            entityData.set(MOVING, sentinelHunt.tick(this, server, target, now));
            updateGuard(now);
            return;
        }

        tickParasite(server, target, now);
    }

    private void tickParasite(ServerLevel server, LivingEntity target, long now) {
        // While a mirage is running the parasite does nothing else this tick.
        if (ParadoxDecoys.tickParasiteMirage(server, this, now)) {
            entityData.set(MOVING, false);
            return;
        }

        boolean attacking = target != null;
        entityData.set(MOVING, attacking);
        if (attacking && now >= nextDecoys) {
            face(target);
            boolean cast = ParadoxDecoys.spawn(server, this, ParadoxDecoys.BASE_DAMAGE);
            // A successful cast waits 200 ticks and clears any queued escape; a failed cast
            // retries after 20.
            nextDecoys = now + (cast ? 200 : 20);
            if (cast) {
                escapeAt = 0; escapeFrom = null;
                GridEncounterSpawns.recordCorePosition(this, server);
                entityData.set(MOVING, false);
                return;
            }
        }
        if (escapeAt != 0) {
            // The parasite freezes until the escape fires; if parasiteEscape returns null, it
            // carries on with the normal blink and strike logic.
            if (now < escapeAt) return;
            escapeAt = 0; Vec3 escape = GridEncounterSpawns.parasiteEscape(
                this, server, escapeFrom); escapeFrom = null;
            if (escape != null) {
                blinkParasite(server, escape, target, now);
                return;
            }
        }
        // While the target is in reach, stay and strike instead of blinking away.
        boolean inReach = attacking && distanceToSqr(target) < 4
            && GridEncounterSpawns.canHit(this, target);
        if (now >= nextBlink && !inReach) {
            var spot = GridEncounterSpawns.blinkDestination(this, server, target);
            if (spot != null) {
                blinkParasite(server, spot.position(), target, now);
                return;
            }
            // Reached only when no destination was found; a successful blink sets nextBlink inside
            // blinkParasite instead.
            nextBlink = now + (attacking ? PARASITE_COMBAT_DELAY : 20);
        }
        // A strike needs 30 ticks since the last blink and since the last hit; each hit queues an
        // escape from the target, so the parasite blinks away 30 ticks later.
        if (inReach && now >= attackStarts && now >= nextHit) {
                face(target);
                swing(InteractionHand.MAIN_HAND);
                doHurtTarget(target);
                queueEscape(now, target.position());
                nextHit = now + PARASITE_COMBAT_DELAY;
        }
    }

    private void blinkParasite(ServerLevel server, Vec3 where,
            LivingEntity target, long now) {
        TemporalBlink.move(this, where);
        if (target != null) face(target);
        GridEncounterSpawns.recordCorePosition(this, server);
        attackStarts = now + PARASITE_COMBAT_DELAY;
        // With no target the next blink comes 85 to 129 ticks later, since nextInt(45) gives 0 to
        // 44; in combat it comes after 30.
        nextBlink = now + (target == null ? 85
            + random.nextInt(45) : PARASITE_COMBAT_DELAY);
    }

    void face(LivingEntity target) {
        Vec3 direction = target.getBoundingBox().getCenter()
            .subtract(getBoundingBox().getCenter());
        Direction support = supportFace();
        // Rotates the offset into the support face's local frame so the yaw is taken relative to
        // the surface the mob stands on.
        direction = GridGravity.rotate(
            GridGravity.alignment(support).conjugate(), direction);
        // With a local offset of (0,0,1) the yaw is 0 degrees; with (1,0,0) it is atan2(-1,0), or
        // -90 degrees.
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        setYBodyRot(getYRot()); setYHeadRot(getYRot());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() instanceof ServerLevel server) {
            GridEncounterSpawns.unlinkSavedParasite(this, server);
        }
        if (isProjection()) {
            if (amount > 0) evadeHit(source);
            // Projections never take damage.
            return false;
        }
        // Damage that bypasses invulnerability, and any damage on the client, skips the guard
        // reduction.
        if (kind() == Kind.SENTINEL && !level().isClientSide()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            long now = level().getGameTime();
            updateGuard(now);
            // After 40 still ticks the fraction is 0.5, so 10 damage becomes 5; after a full 80
            // ticks it is 1, the amount becomes 0 and the hit is refused.
            amount *= 1 - guardFraction(now);
            if (amount <= 0) return false;
        }
        boolean hit = super.hurt(source, amount);
        if (hit && kind() == Kind.PARASITE) {
            // A parasite that survives a hit evades; one that dies is revealed instead.
            if (isAlive()) evadeHit(source);
            else ParadoxDecoys.revealParasite(this);
        }
        return hit;
    }

    private void evadeHit(DamageSource source) {
        // Needs the server and a known home; otherwise the hit is ignored.
        if (!(level() instanceof ServerLevel server) || home == null) return;
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            // A direct attacker reveals the parasite.
            ParadoxDecoys.revealParasite(this);
            // Escapes from the attacker's position. Sourceless or indirect damage escapes from the
            // damage position, but not while waitingForDiscovery holds.
            queueEscape(server.getGameTime(), attacker.position());
        } else if (!ParadoxDecoys.waitingForDiscovery(this)) {
            queueEscape(server.getGameTime(), source.getSourcePosition());
        }
    }

    private void queueEscape(long now, Vec3 threat) {
        // Do not let continuous AoE continually postpone the same escape.
        if (escapeAt != 0) return;
        // The escape fires 30 ticks after the first threat, measured from the threat's position at
        // that moment.
        escapeAt = now + 30;
        escapeFrom = threat;
    }

    private void updateGuard(long now) {
        // Any move over a squared distance of 1e-6 restarts the timer at now, so the guard drops
        // to zero.
        boolean stable = stationaryPosition != null
            && stationaryPosition.distanceToSqr(position()) <= 1.0e-6;
        if (!stable) {
            stationaryPosition = position();
            stationarySince = now;
        }
        // For example, 50 still ticks gives 0.625, which is stored as 10.
        entityData.set(GUARD_CHARGE,
            (int) (guardFraction(now) * GUARD_VISUAL_STEPS));
    }

    private float guardFraction(long now) {
        return Math.clamp((now - stationarySince) / (float) GUARD_TICKS, 0, 1);
    }

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel server) {
            // The encounter is told of the defeat before vanilla death handling runs.
            GridEncounterSpawns.defeated(this, server);
        }
        super.die(source);
    }

    @Override
    protected void tickDeath() {
        // Death effects play once, on the first death tick, before deathTime advances.
        if (deathTime == 0) TemporalBlink.deathFx(this);
        super.tickDeath();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ChronoSounds.CHRONOMALY_DEATH.get();
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return !isProjection() && super.shouldDropLoot();
    }

    /** Cannot be pushed by other entities. */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The home key depends on the current dimension; readAdditionalSaveData looks for the key
        // of the dimension it loads in.
        if (home != null) tag.putLong(homeTag(), home.asLong());
        if (sourceRoom != null) tag.putLong("GridSourceRoom", sourceRoom.asLong());
        if (trueCore != null) tag.putUUID("GridTrueCore", trueCore);
        // Only a cooldown still in the future is saved; a missing value loads as 0, so decoys can
        // be cast at once.
        if (kind() == Kind.PARASITE && nextDecoys > level().getGameTime()) {
            tag.putLong("GridMirageReady", nextDecoys);
        }
        if (kind() == Kind.SENTINEL) {
            tag.putInt("GridSupportFace", supportFace().get3DDataValue());
            // Only save guard progress if the sentinel is still where it started charging.
            if (stationaryPosition != null
                    && stationaryPosition.distanceToSqr(position()) <= 1.0e-6) {
                // Elapsed still ticks, clamped to 0 to 80, so loading can resume the charge.
                tag.putInt("GridGuardTicks", Math.clamp(
                    level().getGameTime() - stationarySince, 0, GUARD_TICKS));
            }
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        String homeKey = homeTag();
        home = tag.contains(homeKey) ? BlockPos.of(tag.getLong(homeKey)) : null;
        sourceRoom = tag.contains("GridSourceRoom") ? BlockPos.of(
            tag.getLong("GridSourceRoom")) : null;
        trueCore = tag.hasUUID("GridTrueCore") ? tag.getUUID("GridTrueCore") : null;
        nextDecoys = tag.getLong("GridMirageReady");
        // Rebuilt from trueCore so the synced flag matches the loaded core.
        entityData.set(PROJECTION, trueCore != null);
        if (tag.contains("GridSupportFace")) {
            setSupportFace(Direction.from3DDataValue(tag.getInt("GridSupportFace")));
            checkInitialSupport = false;
            // Backdating stationarySince by the saved ticks keeps the guard charge across a
            // reload; a tag without guard ticks restarts it from zero.
            stationaryPosition = position();
            stationarySince = level().getGameTime() - Math.clamp(tag.getInt(
                "GridGuardTicks"), 0, GUARD_TICKS);
        }
        upgradeLegacyAttributes();
        setNoGravity(true);
    }

    /**
     * Base values equal to the numbers listed below are replaced with the Kind values, and the
     * health already lost is kept.
     */
    private void upgradeLegacyAttributes() {
        // Entities saved with older base attribute values get the current ones.
        boolean sentinel = kind() == Kind.SENTINEL;
        boolean anchor = kind() == Kind.ANCHOR;
        double oldHealth = sentinel ? 28 : anchor ? 24 : 16;
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null && (health.getBaseValue() == oldHealth
                || sentinel && health.getBaseValue() == 60)) {
            // For example, a sentinel at 20 of 60 health is missing 40, so at 100 max health it
            // gets 60; a living mob keeps at least 1 health.
            float missing = Math.max(0, getMaxHealth() - getHealth());
            health.setBaseValue(kind().health);
            if (getHealth() > 0) setHealth(Math.max(1, getMaxHealth() - missing));
        }
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        if (armor != null && armor.getBaseValue() == 0) {
            armor.setBaseValue(kind().armor);
        }
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        // The anchor's damage is never changed here; sentinel bases of 5 or 14 and a parasite base
        // of 4 are replaced.
        if (!anchor && damage != null && (damage.getBaseValue()
                == (sentinel ? 5 : 4) || sentinel
                && damage.getBaseValue() == 14)) {
            damage.setBaseValue(kind().damage);
        }
    }

    private String homeTag() {
        return GridSpace.insideDimension(this) ? "GridRoom" : "PatrolOrigin";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends over 2 ticks. The anchor always plays idle, and the death
        // animation holds on its last frame.
        controllers.add(new AnimationController<>(this, "movement", 2, state -> {
            Kind kind = kind();
            if (isDeadOrDying()) return state.setAndContinue(kind.death);
            return state.setAndContinue(kind != Kind.ANCHOR && isMovingForAnimation()
                ? kind.move : kind.idle);
        }));
        // The clock animation runs on its own controller alongside movement.
        controllers.add(new AnimationController<>(this, "clock", 0, state ->
            isDeadOrDying() ? PlayState.STOP :
                state.setAndContinue(kind().clock)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
