/*
 * The Chronomaly: a gravity-free mob that moves only by blinking (TemporalBlink) and strikes in
 * melee. It runs in one of three modes. A summon (configureSummon) is tied to its caster, fights
 * whoever the caster fights and vanishes when its time is up or the caster is gone. A grid patrol
 * (setGridPatrolHome) blinks between destinations around its home node and hunts players walking
 * the bridges near it. Any other chronomaly, such as the Primeval and Oracle summons, hunts the
 * nearest player. Near a player under grid gravity it lands on that player's face; that face is
 * synced as bridgeDown, which turns its box here and its eyes and view in
 * GridEntityGeometryMixin. Entity event 88 hides it briefly on clients.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoSounds;
import com.velnelia.tesseract.GridEncounterSpawns;
import com.velnelia.tesseract.GridGravity;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A blinking chronomantic mob: a spell summon, a bridge patrol, or a plain hunter. */
public final class ChronomalyEntity extends Monster implements GeoEntity, ChronomalMob {
    /** The face it stands on next to a grid-gravity target; DOWN is the normal upright state. */
    private static final EntityDataAccessor<Direction> BRIDGE_DOWN =
            SynchedEntityData.defineId(ChronomalyEntity.class, EntityDataSerializers.DIRECTION);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.chronomaly.idle");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.chronomaly.death");
    /** Squared distance between box centres within which it strikes (2.2 blocks). */
    private static final double REACH_SQR = 2.2 * 2.2;
    /** Extra attack damage a summon gets per spell level above the first. */
    private static final double SUMMON_DAMAGE_PER_LEVEL = 2.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Grid node a patrol circles; null for every other chronomaly. */
    private BlockPos patrolHome;
    /** The caster of a summoned chronomaly; null when it was not summoned. */
    private UUID summoner;
    /** Ticks a summon has left. */
    private int summonTicks;
    /** Game times of the next allowed blink and strike. */
    private long nextBlink;
    private long nextHit;
    /** Client countdown started by the blink event. */
    private int clientHiddenTicks;

    public ChronomalyEntity(EntityType<? extends ChronomalyEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    /** Ties a fresh summon to its caster for the given time; higher spell levels hit harder. */
    public void configureSummon(LivingEntity caster, int spellLevel, int durationTicks) {
        summoner = caster.getUUID();
        summonTicks = durationTicks;
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(
                getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue()
                        + SUMMON_DAMAGE_PER_LEVEL * Math.max(0, spellLevel - 1));
    }

    public boolean isSummoned() {
        return summoner != null;
    }

    public boolean isGridPatrol() {
        return patrolHome != null;
    }

    public BlockPos gridPatrolHome() {
        return patrolHome;
    }

    public void setGridPatrolHome(BlockPos home) {
        patrolHome = home.immutable();
    }

    public Direction bridgeDown() {
        // DOWN while synced data does not exist yet, so the first box is the vanilla one.
        return entityData == null ? Direction.DOWN : entityData.get(BRIDGE_DOWN);
    }

    public void setBridgeDown(Direction down) {
        entityData.set(BRIDGE_DOWN, down);
    }

    /**
     * The eye for a body whose feet are at {@code position} standing on {@code down}: from the box
     * centre, the vanilla centre-to-eye offset turned by that face's alignment. It must not call
     * getEyePosition, which the geometry mixin routes here.
     */
    public Vec3 eyeAt(Vec3 position, Direction down) {
        double half = getBbHeight() / 2.0;
        return position.add(0.0, half, 0.0).add(GridGravity.rotate(GridGravity.alignment(down),
                new Vec3(0.0, getEyeHeight() - half, 0.0)));
    }

    public boolean isHiddenForBlink() {
        return clientHiddenTicks > 0;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BRIDGE_DOWN, Direction.DOWN);
    }

    @Override
    protected AABB makeBoundingBox() {
        Direction down = bridgeDown();
        return down == Direction.DOWN ? super.makeBoundingBox()
                : GridGravity.boundsAt(position().add(0.0, getBbHeight() / 2.0, 0.0),
                        down, getBbHeight(), getBbWidth());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key.equals(BRIDGE_DOWN)) {
            setBoundingBox(makeBoundingBox());
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == TemporalBlink.EVENT) {
            clientHiddenTicks = TemporalBlink.HIDE_TICKS;
            TemporalBlink.particles(this);
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (clientHiddenTicks > 0) clientHiddenTicks--;
            if (isAlive() && !isInvisible()) TemporalBlink.ambientParticles(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        LivingEntity owner = null;
        if (summoner != null) {
            owner = level.getEntity(summoner) instanceof LivingEntity living && living.isAlive()
                    ? living : null;
            // A summon leaves when its time is up or its caster is dead or elsewhere.
            if (owner == null || --summonTicks <= 0) {
                TemporalBlink.deathFx(this);
                discard();
                return;
            }
        }
        long now = level.getGameTime();
        LivingEntity target = findTarget(level, owner);
        if (getTarget() != target) setTarget(target);
        if (target == null) {
            idle(level, owner, now);
            return;
        }
        face(target);
        Vec3 center = target.getBoundingBox().getCenter();
        if (getBoundingBox().getCenter().distanceToSqr(center) <= REACH_SQR && clearTo(center)) {
            if (now >= nextHit) {
                swing(InteractionHand.MAIN_HAND);
                doHurtTarget(target);
                nextHit = now + 20;
            }
            return;
        }
        if (now >= nextBlink) {
            // A player under grid gravity is met on its own face; anything else upright.
            Direction down = target instanceof Player player && GridGravity.active(player)
                    ? GridGravity.down(player) : Direction.DOWN;
            blinkNear(level, target, down, now);
        }
    }

    /** The summon's enemy, a bridge walker for a patrol, or the nearest attackable player. */
    private LivingEntity findTarget(ServerLevel level, LivingEntity owner) {
        if (owner != null) {
            if (valid(getTarget())) return getTarget();
            LivingEntity attacker = owner.getLastHurtByMob();
            if (attacker != owner && valid(attacker)) return attacker;
            LivingEntity victim = owner.getLastHurtMob();
            return victim != owner && valid(victim) ? victim : null;
        }
        if (patrolHome != null) {
            return level.players().stream()
                    .filter(player -> GridEncounterSpawns.isBridgeTarget(this, player) && canAttack(player))
                    .min(Comparator.comparingDouble(this::distanceToSqr))
                    .map(player -> ParadoxDecoys.redirect(this, player))
                    .orElse(null);
        }
        if (valid(getTarget())) return getTarget();
        if (valid(getLastHurtByMob())) return getLastHurtByMob();
        Player player = level.getNearestPlayer(getX(), getY(), getZ(),
                getAttributeValue(Attributes.FOLLOW_RANGE),
                entity -> entity instanceof LivingEntity living && valid(living));
        return player == null ? null : ParadoxDecoys.redirect(this, player);
    }

    private boolean valid(LivingEntity target) {
        double range = getAttributeValue(Attributes.FOLLOW_RANGE);
        return target != null && target != this && target.isAlive() && target.level() == level()
                && canAttack(target) && !isAlliedTo(target) && distanceToSqr(target) <= range * range;
    }

    /** Without a target: a summon blinks back to a caster 10 blocks off, a patrol roams. */
    private void idle(ServerLevel level, LivingEntity owner, long now) {
        if (now < nextBlink) return;
        if (owner != null) {
            if (distanceToSqr(owner) > 100.0) blinkNear(level, owner, Direction.DOWN, now);
        } else if (patrolHome != null) {
            setBridgeDown(Direction.DOWN);
            Vec3 destination = GridEncounterSpawns.patrolDestination(this);
            if (destination != null) TemporalBlink.move(this, destination);
            // 100 to 159 ticks between roaming blinks.
            nextBlink = now + 100 + random.nextInt(60);
        }
    }

    /**
     * Blinks to a clear spot 1.4 to 2.4 blocks from the anchor's centre, in the plane of the given
     * face and with a clear line to the anchor; on failure it retries 10 ticks later.
     */
    private void blinkNear(ServerLevel level, LivingEntity anchor, Direction down, long now) {
        Vec3 center = anchor.getBoundingBox().getCenter();
        double half = getBbHeight() / 2.0;
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 1.4 + random.nextDouble();
            Vec3 body = center.add(GridGravity.rotate(GridGravity.alignment(down),
                    new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius)));
            AABB box = GridGravity.boundsAt(body, down, getBbHeight(), getBbWidth());
            if (!level.hasChunkAt(BlockPos.containing(body)) || !level.noCollision(this, box)
                    || level.containsAnyLiquid(box) || !clear(body, center)) {
                continue;
            }
            // The face is set before moving, so the box built at the destination is turned.
            setBridgeDown(down);
            TemporalBlink.move(this, body.add(0.0, -half, 0.0));
            face(anchor);
            nextBlink = now + 30;
            // A short pause after landing before the first strike.
            nextHit = Math.max(nextHit, now + 8);
            return;
        }
        nextBlink = now + 10;
    }

    private boolean clearTo(Vec3 point) {
        return clear(getBoundingBox().getCenter(), point);
    }

    private boolean clear(Vec3 from, Vec3 to) {
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** Turns toward the target within the frame of its current face. */
    private void face(LivingEntity target) {
        Vec3 local = GridGravity.rotate(GridGravity.alignment(bridgeDown()).conjugate(),
                target.getBoundingBox().getCenter().subtract(getBoundingBox().getCenter()));
        float yaw = (float) Math.toDegrees(Math.atan2(-local.x, local.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (summoner == null) return ChronomalMob.is(other) || super.isAlliedTo(other);
        // A summon sides with its caster, the caster's allies and its fellow summons.
        if (summoner.equals(other.getUUID())
                || other instanceof ChronomalyEntity fellow && summoner.equals(fellow.summoner)) {
            return true;
        }
        return level() instanceof ServerLevel server && server.getEntity(summoner) instanceof LivingEntity owner
                && owner.isAlliedTo(other) || super.isAlliedTo(other);
    }

    @Override
    protected void tickDeath() {
        if (deathTime == 0) TemporalBlink.deathFx(this);
        super.tickDeath();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ChronoSounds.CHRONOMALY_DEATH.get();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Summons are not natural monsters: peaceful keeps them, and they leave no loot or experience. */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        return summoner == null;
    }

    @Override
    protected boolean shouldDropLoot() {
        return summoner == null && super.shouldDropLoot();
    }

    @Override
    public boolean shouldDropExperience() {
        return summoner == null && super.shouldDropExperience();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (patrolHome != null) tag.putLong("PatrolHome", patrolHome.asLong());
        if (summoner != null) {
            tag.putUUID("Summoner", summoner);
            tag.putInt("SummonTicks", summonTicks);
        }
        tag.putInt("BridgeDown", bridgeDown().get3DDataValue());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        patrolHome = tag.contains("PatrolHome") ? BlockPos.of(tag.getLong("PatrolHome")) : null;
        summoner = tag.hasUUID("Summoner") ? tag.getUUID("Summoner") : null;
        summonTicks = tag.getInt("SummonTicks");
        setBridgeDown(Direction.from3DDataValue(tag.getInt("BridgeDown")));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 2, state ->
                state.setAndContinue(isDeadOrDying() ? DEATH : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
