/*
 * The Rift Maker boss. It fights in melee and, while it has a target, opens a rift every
 * RIFT_INTERVAL ticks that lets out one phasing mob marked as coming from a rift, as long as fewer
 * than RIFT_LIMIT of those are alive around it. Its boss bar carries the type's translated name,
 * which ChronoBossBar restyles: yellow while healthy, blue (the second palette) below half
 * health. It never despawns by distance.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoEntityTypeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A boss that tears rifts and lets phasing mobs through them. */
public final class RiftMakerEntity extends Monster implements ChronomalMob {
    /** Ticks between two rifts. */
    private static final int RIFT_INTERVAL = 200;
    /** Most rift mobs alive within RIFT_RANGE blocks before it stops opening rifts. */
    private static final int RIFT_LIMIT = 4;
    private static final double RIFT_RANGE = 32.0;

    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
    /** Game time of the next rift. */
    private long nextRift;

    public RiftMakerEntity(EntityType<? extends RiftMakerEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        bossEvent.setProgress(getHealth() / getMaxHealth());
        bossEvent.setColor(getHealth() < getMaxHealth() / 2.0F
                ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.YELLOW);
        LivingEntity target = getTarget();
        if (!(level() instanceof ServerLevel level) || target == null || !target.isAlive()) return;
        long now = level.getGameTime();
        if (now < nextRift) return;
        nextRift = now + RIFT_INTERVAL;
        long open = level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(RIFT_RANGE),
                mob -> mob.isAlive() && mob instanceof PhasingMob phasing
                        && phasing.phasingCore().fromRift).size();
        if (open < RIFT_LIMIT) openRift(level, target);
    }

    /** Lets one random phasing mob out of a rift 3 to 6 blocks away, aimed at the target. */
    private void openRift(ServerLevel level, LivingEntity target) {
        EntityType<? extends Monster> type = switch (random.nextInt(4)) {
            case 0 -> ChronoEntityTypeRegistry.PHASING_ZOMBIE.get();
            case 1 -> ChronoEntityTypeRegistry.PHASING_SKELETON.get();
            case 2 -> ChronoEntityTypeRegistry.PHASING_CREEPER.get();
            default -> ChronoEntityTypeRegistry.PHASING_ENDERMAN.get();
        };
        Monster mob = type.create(level);
        if (mob == null) return;
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 3.0 + random.nextDouble() * 3.0;
            Vec3 feet = position().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            if (!level.noCollision(mob, type.getSpawnAABB(feet.x, feet.y, feet.z))) continue;
            mob.moveTo(feet.x, feet.y, feet.z, random.nextFloat() * 360.0F, 0.0F);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(feet)),
                    MobSpawnType.MOB_SUMMONED, null);
            if (mob instanceof PhasingMob phasing) phasing.markFromRift();
            mob.setTarget(target);
            if (level.addFreshEntity(mob)) {
                PhasingEnderman.portalBurst(level, mob.getBoundingBox().getCenter(), mob.getBbHeight());
            }
            return;
        }
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return ChronomalMob.is(other) || super.isAlliedTo(other);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    /** Loading a named boss goes through here too, so the bar always shows the current name. */
    @Override
    public void setCustomName(Component name) {
        super.setCustomName(name);
        bossEvent.setName(getDisplayName());
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
