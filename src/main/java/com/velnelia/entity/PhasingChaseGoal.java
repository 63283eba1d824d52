/*
 * A chase goal for phasing mobs, shaped like vanilla's melee attack goal without the attack: the
 * mob paths toward its target, looks at it and re-paths every few ticks. It stands aside whenever
 * the mob's PhasingCore drives it (inside the grid), where vanilla paths mean nothing, and the
 * mobs swing by hand in their AI step.
 */
package com.velnelia.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

/** Paths a phasing mob toward its target while its core is not steering it. */
public final class PhasingChaseGoal extends Goal {
    private final PathfinderMob mob;
    private final PhasingMob phasing;
    private final double speed;
    /** Keeps chasing a target out of sight, as long as it stays within the mob's restriction. */
    private final boolean followingTargetEvenIfNotSeen;
    private Path path;
    private int ticksUntilNextPathRecalculation;

    public <T extends PathfinderMob & PhasingMob> PhasingChaseGoal(T mob, double speed,
            boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.phasing = mob;
        this.speed = speed;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || phasing.phasingCore().drives()) {
            return false;
        }
        path = mob.getNavigation().createPath(target, 0);
        return path != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || phasing.phasingCore().drives()
                || !mob.canAttack(target)) {
            return false;
        }
        return followingTargetEvenIfNotSeen
                ? mob.isWithinRestriction(target.blockPosition())
                : !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(path, speed);
        mob.setAggressive(true);
        ticksUntilNextPathRecalculation = 0;
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Re-paths every 4 to 10 ticks while the target is in sight (or always, when following
        // unseen targets); a failed path waits 15 ticks longer.
        if (--ticksUntilNextPathRecalculation <= 0
                && (followingTargetEvenIfNotSeen || mob.getSensing().hasLineOfSight(target))) {
            ticksUntilNextPathRecalculation = 4 + mob.getRandom().nextInt(7);
            if (!mob.getNavigation().moveTo(target, speed)) {
                ticksUntilNextPathRecalculation += 15;
            }
        }
    }
}
