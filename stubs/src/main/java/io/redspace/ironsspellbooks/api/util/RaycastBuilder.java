/*
 * Stand-in for Iron's Spells's RaycastBuilder, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.util;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A ray from an entity's eyes along its look: the first block, or the nearest matching entity before it. */
public class RaycastBuilder {
    private final Level level;
    private final Entity source;
    private final double range;
    private float inflate;
    private Predicate<LivingEntity> filter = e -> true;

    public RaycastBuilder(Level level, Entity source, double range) {
        this.level = level;
        this.source = source;
        this.range = range;
    }

    /** Grows each candidate's box (aim assist). */
    public RaycastBuilder inflate(float amount) {
        this.inflate = amount;
        return this;
    }

    public RaycastBuilder filter(Predicate<LivingEntity> filter) {
        this.filter = filter;
        return this;
    }

    public HitResult build() {
        Vec3 from = source.getEyePosition();
        Vec3 to = from.add(source.getLookAngle().scale(range));
        HitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        Vec3 end = block.getLocation();
        EntityHitResult best = null;
        double bestDistance = from.distanceToSqr(end);
        for (Entity entity : level.getEntities(source, new AABB(from, end).inflate(1 + inflate), e -> e instanceof LivingEntity)) {
            if (!entity.isAlive() || !filter.test((LivingEntity) entity)) continue;
            AABB box = entity.getBoundingBox().inflate(inflate);
            Vec3 hit = box.contains(from) ? from : box.clip(from, end).orElse(null);
            if (hit != null && from.distanceToSqr(hit) < bestDistance) {
                best = new EntityHitResult(entity, hit);
                bestDistance = from.distanceToSqr(hit);
            }
        }
        return best != null ? best : block;
    }
}
