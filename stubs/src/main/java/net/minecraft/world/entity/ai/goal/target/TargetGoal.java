/*
 * Stand-in for Minecraft 1.21.1's TargetGoal, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

/** Keeps the mob's target while it stays alive, attackable, in follow range and (if required) seen. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) { this.mob = mob; this.mustSee = mustSee; }

    @Override public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
        if (target == null || !mob.canAttack(target)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        // Losing sight ends the goal at once in this stub, whereas Minecraft lets the target stay
        // unseen for a number of ticks first.
        if (mustSee && !mob.getSensing().hasLineOfSight(target)) return false;
        mob.setTarget(target);
        return true;
    }
    protected double getFollowDistance() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }
    protected boolean canAttack(LivingEntity target) {
        return target != null && target != mob && mob.canAttack(target) && (!mustSee || mob.getSensing().hasLineOfSight(target));
    }
    @Override public void stop() { mob.setTarget(null); targetMob = null; }
}
