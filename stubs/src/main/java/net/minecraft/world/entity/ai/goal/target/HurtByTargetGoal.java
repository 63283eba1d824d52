/*
 * Stand-in for Minecraft 1.21.1's HurtByTargetGoal, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Targets whoever last hurt the mob, unless that attacker is of an ignored class. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private LivingEntity handled;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        if (attacker == null || attacker == handled) return false;
        for (Class<?> ignored : toIgnoreDamage) if (ignored.isInstance(attacker)) return false;
        return canAttack(attacker);
    }
    @Override public void start() {
        handled = targetMob = mob.getLastHurtByMob();
        mob.setTarget(targetMob);
    }
}
