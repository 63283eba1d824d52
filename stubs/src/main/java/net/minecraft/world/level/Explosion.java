/*
 * Stand-in for Minecraft 1.21.1's Explosion, holding only what the mod calls.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A blast: explode() lists the blocks the game's rays break and the entities within twice the
 * radius; finalizeExplosion() breaks the listed blocks and hurts and pushes the listed entities.
 */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> hitEntities = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    /** The positions to break; listeners may remove entries. */
    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public List<Entity> getHitEntities() {
        return hitEntities;
    }

    /** Casts rays from the center toward the 16x16x16 cube's surface, each weakened by the blocks it passes. */
    public void explode() {
        Set<BlockPos> blown = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++)
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length;
                    dy /= length;
                    dz /= length;
                    float power = radius * (0.7F + level.random.nextFloat() * 0.6F);
                    double px = x, py = y, pz = z;
                    for (; power > 0.0F; power -= 0.225F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        if (!level.isInWorldBounds(pos)) break;
                        BlockState state = level.getBlockState(pos);
                        if (!state.isAir() || !state.getFluidState().isEmpty()) {
                            power -= (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F;
                        }
                        if (power > 0.0F && !state.isAir() && blockInteraction != BlockInteraction.KEEP) blown.add(pos);
                        px += dx * 0.3;
                        py += dy * 0.3;
                        pz += dz * 0.3;
                    }
                }
        toBlow.addAll(blown);
        double reach = radius * 2.0;
        hitEntities.addAll(level.getEntities(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1),
                entity -> Math.sqrt(entity.distanceToSqr(x, y, z)) / reach <= 1.0));
    }

    /**
     * Breaks the listed blocks, then hurts each listed entity by the game's formula (exposure 1 when
     * its center can see the blast through blocks, else 0) and pushes it away.
     */
    public void finalizeExplosion() {
        for (BlockPos pos : toBlow) {
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        double reach = radius * 2.0;
        Vec3 center = center();
        for (Entity entity : hitEntities) {
            Vec3 body = entity.getBoundingBox().getCenter();
            double distance = Math.sqrt(entity.distanceToSqr(x, y, z)) / reach;
            boolean seen = level.clip(new ClipContext(center, body, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS;
            double impact = (1.0 - distance) * (seen ? 1.0 : 0.0);
            if (impact <= 0.0) continue;
            entity.hurt(level.damageSources().explosion(this), (int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 away = body.subtract(center);
            if (away.lengthSqr() > 1.0E-8) entity.setDeltaMovement(entity.getDeltaMovement().add(away.normalize().scale(impact)));
        }
    }

    public enum BlockInteraction {
        KEEP, DESTROY
    }
}
