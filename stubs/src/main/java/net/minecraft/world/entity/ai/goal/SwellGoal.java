/*
 * Stand-in for Minecraft 1.21.1's SwellGoal, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;

/** Makes a creeper swell while its target is within 3 blocks and seen; it unswells beyond 7. */
public class SwellGoal extends Goal {
    private final Creeper creeper;
    private LivingEntity target;

    public SwellGoal(Creeper creeper) { this.creeper = creeper; setFlags(EnumSet.of(Flag.MOVE)); }

    @Override public boolean canUse() {
        LivingEntity t = creeper.getTarget();
        return creeper.getSwellDir() > 0 || t != null && creeper.distanceToSqr(t) < 9.0;
    }
    @Override public void start() { creeper.getNavigation().stop(); target = creeper.getTarget(); }
    @Override public void stop() { target = null; }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void tick() {
        boolean swell = target != null && creeper.distanceToSqr(target) <= 49.0 && creeper.getSensing().hasLineOfSight(target);
        creeper.setSwellDir(swell ? 1 : -1);
    }
}
