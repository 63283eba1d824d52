/*
 * Moves mobs across the inner faces of grid rooms, where "down" can be any of the six directions.
 * Vectors are flattened onto the surface with `tangent` and rotated into a floor-like local frame
 * through `GridGravity.alignment`. A candidate box is accepted only when `supported` confirms it
 * lies in the room, is free, and has solid ground within a short probe distance toward down.
 * `targetFace` and `nearest` pick the face a target stands on, `landing` snaps a body onto a face,
 * and `walk` takes one steered step toward a destination.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.ParadoxDecoyEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class GridMobSurfaces {
    /**
     * Yaw offsets in radians that `walk` tries in order: straight ahead, then about 37° and then
     * about 66° to either side.
     */
    private static final float[] STEERING = {0f, .65f, -.65f, 1.15f, -1.15f};

    private GridMobSurfaces() {}

    /**
     * Subtracts the component along the face normal. For example, direction (1, 2, 0) on UP has an
     * `along` of 2; moving it by -2 toward UP leaves (1, 0, 0).
     */
    public static Vec3 tangent(Vec3 direction, Direction face) {
        return direction.relative(face, -GridPortalGeometry.along(direction, face));
    }

    public static Vec3 forward(LivingEntity target, Direction face) {
        Vec3 forward = tangent(target.getLookAngle(), face);
        // When the look vector points almost straight into or out of the surface, the projection
        // is too short to normalize. The yaw-only heading rotated onto the face is used instead.
        if (forward.lengthSqr() < 1e-3) {
            forward = GridGravity.rotate(GridGravity.alignment(face),
                Vec3.directionFromRotation(0f, target.getYRot()));
        }
        return forward.normalize();
    }

    /**
     * Tests the point against the layout in coordinates relative to the room centre.
     */
    public static boolean inside(BlockPos room, Vec3 body) {
        return GridSpace.layout(room).contains(body.subtract(Vec3.atCenterOf(room)));
    }

    public static Direction targetFace(BlockPos room, LivingEntity target) {
        // Priority order: a player's own gravity direction, then a decoy's stored surface, then
        // the layout face nearest the target's centre.
        if (target instanceof Player player && GridGravity.active(player)) return GridGravity.down(player);
        if (target instanceof ParadoxDecoyEntity decoy) return decoy.surface();
        return nearest(room, target.getBoundingBox().getCenter());
    }

    public static Direction nearest(BlockPos room, Vec3 body) {
        return GridSpace.layout(room).nearestFace(body.subtract(Vec3.atCenterOf(room)));
    }

    /**
     * Treats `feet` as the bottom of an upright box and lifts it by half the height to find the
     * centre that `boundsAt` orients along `down`.
     */
    public static AABB bounds(LivingEntity mob, Vec3 feet, Direction down) {
        return GridGravity.boundsAt(feet.add(0.0, mob.getBbHeight() / 2.0, 0.0), down,
            mob.getBbHeight(), mob.getBbWidth());
    }

    public static Vec3 landing(ServerLevel level, LivingEntity mob, BlockPos room, Vec3 body, Direction down) {
        GridLayout layout = GridSpace.layout(room);
        double depth = GridGravity.surfaceDepth(layout, body.subtract(Vec3.atCenterOf(room)), down);
        // The `wallContact` result is lowered by half the height to give feet, and `bounds` raises
        // it back, so the box is centred on the contact point.
        Vec3 feet = GridGravity.wallContact(body, down, depth, mob.getBbHeight())
            .add(0.0, -mob.getBbHeight() / 2.0f, 0.0);
        AABB box = bounds(mob, feet, down);
        // Returns null when the spot is unsupported; the 0.075-block probe only accepts a surface
        // directly under the box.
        return supported(level, mob, room, box, down, .075) ? feet : null;
    }

    private static boolean supported(ServerLevel level, LivingEntity mob, BlockPos room,
                                     AABB box, Direction down, double depth) {
        // All tests must pass. The chunk must be loaded, the box inside the border and free of
        // liquid, and both box corners inside the room when one is given (a null room skips this
        // test). The box must have no collision, yet the same box shifted `depth` toward down must
        // collide, which proves there is ground beneath it.
        return level.hasChunkAt(BlockPos.containing(box.getCenter()))
            && level.getWorldBorder().isWithinBounds(box)
            && !level.containsAnyLiquid(box)
            && (room == null || inside(room, new Vec3(box.minX, box.minY, box.minZ))
                && inside(room, new Vec3(box.maxX, box.maxY, box.maxZ)))
            && level.noCollision(mob, box)
            && !level.noCollision(mob, box.move(Vec3.ZERO.relative(down, depth)));
    }

    public static boolean walk(ServerLevel level, Mob mob, BlockPos room, Direction down,
                               Vec3 destination, double speed) {
        // Steps shorter than 0.1 block (squared length below 0.01) are skipped, and the method
        // returns false.
        Vec3 difference = tangent(destination.subtract(mob.getBoundingBox().getCenter()), down);
        if (difference.lengthSqr() < 0.01) return false;
        Quaternionf basis = GridGravity.alignment(down);
        // The conjugate rotates the world-space difference into the surface's local frame, where
        // `yRot` turns it about the local normal. Scaling to `min(speed, distance)` keeps the step
        // from overshooting the destination.
        Vec3 local = GridGravity.rotate(basis.conjugate(new Quaternionf()), difference)
            .normalize().scale(Math.min(speed, difference.length()));
        AABB start = mob.getBoundingBox();
        for (float angle : STEERING) {
            Vec3 step = GridGravity.rotate(basis, local.yRot(angle));
            AABB end = start.move(step);
            // A candidate needs ground within 0.13 blocks and a collision-free sweep from the
            // start box, so the mob cannot pass through thin obstacles. The first angle that
            // passes wins.
            if (supported(level, mob, room, end, down, .13)
                    && level.noCollision(mob, start.expandTowards(step))) {
                // On wall faces the position is set directly; on floor or ceiling faces it goes
                // through the entity's own `move`.
                if (down.getAxis().isHorizontal()) mob.setPos(mob.position().add(step));
                else mob.move(MoverType.SELF, step);
                return true;
            }
        }
        return false;
    }
}
