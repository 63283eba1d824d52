/*
 * Stand-in for Minecraft 1.21.1's DefaultRandomPos, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random block positions near a mob: up to ten tries inside the given horizontal and vertical reach. */
public class DefaultRandomPos {
    /** A spot whose direction from the mob lies within maxAngle (radians) of the direction to the point. */
    public static Vec3 getPosTowards(PathfinderMob mob, int radius, int yRange, Vec3 towards, double maxAngle) {
        Vec3 wanted = towards.subtract(mob.position());
        return pick(mob, radius, yRange, Math.atan2(wanted.z, wanted.x), maxAngle);
    }
    /** A spot on the side of the mob facing away from the point. */
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int yRange, Vec3 away) {
        Vec3 wanted = mob.position().subtract(away);
        return pick(mob, radius, yRange, Math.atan2(wanted.z, wanted.x), Math.PI / 2.0);
    }

    private static Vec3 pick(PathfinderMob mob, int radius, int yRange, double heading, double maxAngle) {
        RandomSource random = mob.getRandom();
        for (int i = 0; i < 10; i++) {
            double angle = heading + (random.nextDouble() * 2.0 - 1.0) * maxAngle;
            double distance = Math.sqrt(random.nextDouble()) * radius;
            double x = Math.floor(mob.getX() + Math.cos(angle) * distance) + 0.5;
            double z = Math.floor(mob.getZ() + Math.sin(angle) * distance) + 0.5;
            double y = Math.floor(mob.getY() + random.nextInt(2 * yRange + 1) - yRange);
            if (y >= mob.level().getMinBuildHeight() && y < mob.level().getMaxBuildHeight()) return new Vec3(x, y, z);
        }
        return null;
    }
}
