/*
 * Stand-in for Minecraft 1.21.1's ProjectileUtil, holding only what the mod calls.
 */
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** The entity in the box (other than the shooter) whose box the segment from->to enters first, or null. */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity entity : level.getEntities(shooter, box, filter)) {
            Optional<Vec3> clip = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(from, to);
            if (clip.isEmpty()) continue;
            double distance = from.distanceToSqr(clip.get());
            if (distance < best) { best = distance; hit = entity; at = clip.get(); }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    /** What the projectile hits when moving by its motion this tick: the first entity, else the block ray. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 from = projectile.position(), motion = projectile.getDeltaMovement(), to = from.add(motion);
        Level level = projectile.level();
        HitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult entity = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entity != null ? entity : block;
    }
}
