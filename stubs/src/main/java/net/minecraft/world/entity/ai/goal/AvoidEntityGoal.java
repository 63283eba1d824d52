/*
 * Stand-in for Minecraft 1.21.1's AvoidEntityGoal, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** Walks away from the nearest seen entity of a class within a distance; faster when it is close. */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    private final Class<T> avoidClass;
    private final float maxDist;
    private final double walkSpeedModifier, sprintSpeedModifier;
    protected T toAvoid;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeedModifier, double sprintSpeedModifier) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeedModifier = walkSpeedModifier;
        this.sprintSpeedModifier = sprintSpeedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        // By default, Minecraft's goal also ignores creative-mode players. This filter drops only
        // spectators, so this stub will flee from a creative player.
        toAvoid = mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0, maxDist),
                        e -> e != mob && e.isAlive() && !e.isSpectator() && mob.hasLineOfSight(e))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        if (toAvoid == null) return false;
        Vec3 away = DefaultRandomPos.getPosAway(mob, 16, 7, toAvoid.position());
        if (away == null || toAvoid.distanceToSqr(away) < toAvoid.distanceToSqr(mob)) return false;
        return mob.getNavigation().moveTo(away.x, away.y, away.z, walkSpeedModifier);
    }
    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
    @Override public void stop() { toAvoid = null; }
    @Override public void tick() {
        if (toAvoid != null) mob.getNavigation().setSpeedModifier(mob.distanceToSqr(toAvoid) < 49.0 ? sprintSpeedModifier : walkSpeedModifier);
    }
}
