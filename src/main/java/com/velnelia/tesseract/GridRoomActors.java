/*
 * Collects the mobs visible in the rooms stacked around a viewer and packs them into one payload.
 * capture goes through each depth from 0 up to two depths below the viewer, but no further than
 * the portal limit, and skips the viewer's own depth. It hands each room to captureRoom, which
 * appends to one shared list. Each entry records the mob's position relative to its room, its
 * support face, its rotations and its animation flags. The payload gets an immutable copy of that
 * list, plus a flag that is true only when the viewer is above the last depth and the room is
 * anchored.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.PhasingMob;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.network.GridRoomActorsPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class GridRoomActors {
    private GridRoomActors() {
    }

    static GridRoomActorsPayload capture(ServerLevel level, GridDepthRooms.Room viewer) {
        List<GridRoomActorsPayload.Actor> actors = new ArrayList<>();
        int current = viewer.depth();
        int last = viewer.portalLimit(level);
        // Layers are depth minus the current depth, so shallower rooms get negative layers. For
        // example, current 3 and last 4 visit depths 0, 1, 2 and 4, giving layers -3, -2, -1 and
        // 1.
        for (int depth = 0; depth <= Math.min(last, current + 2); depth++) {
            if (depth == current) continue;
            captureRoom(level, viewer.atDepth(depth), depth - current, actors);
        }
        return new GridRoomActorsPayload(
                viewer.node(),
                current < last && GridEncounterSpawns.anchored(level, viewer),
                List.copyOf(actors));
    }

    private static void captureRoom(
            ServerLevel level, GridDepthRooms.Room room, int layer, List<GridRoomActorsPayload.Actor> actors) {
        BlockPos node = room.node();
        GridLayout layout = GridSpace.layout(node);
        // The search box covers the room's x and z radii and runs from 8 below the node up to the
        // layout ceiling, the same vertical span that GridSpace.stateAt treats as the cube.
        AABB area = AABB.encapsulatingFullBlocks(
                node.offset(-layout.xRadius(), -8, -layout.zRadius()),
                node.offset(layout.xRadius(), layout.ceiling(), layout.zRadius()));
        // Shallower rooms are measured from their entrance and deeper rooms from their node, both
        // taken at the block center.
        Vec3 origin = Vec3.atCenterOf(layer < 0 ? room.entrance() : node);
        // Testing the bounding-box center excludes mobs whose box only overlaps the edge of the
        // area. Bosses count only when nestedEye holds, and encounter mobs only when they are not
        // projections.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, area, mob -> mob.isAlive()
                && !mob.isInvisible()
                && area.contains(mob.getBoundingBox().getCenter())
                && (mob instanceof GridBoss boss && boss.nestedEye()
                || mob instanceof PhasingMob || mob instanceof ChronomalyEntity
                || mob instanceof TachyonInterceptor
                || mob instanceof GridEncounterMob walker && !walker.isProjection()));
        // Bosses sort first and the rest follow by entity id, so the cap below always keeps bosses
        // and the order stays stable between captures.
        mobs.sort(Comparator.comparingInt((Mob mob) -> mob instanceof GridBoss ? 0 : 1).thenComparingInt(Entity::getId));
        // At most 24 actors are sent per room, and the rest are dropped.
        for (Mob mob : mobs.subList(0, Math.min(24, mobs.size()))) {
            // Mobs that match none of the branches below keep a downward face, no walking flag and
            // zero guard.
            Direction down = Direction.DOWN;
            boolean walking = false;
            float guard = 0.0F;
            if (mob instanceof PhasingMob pawn) {
                down = pawn.gridFace();
                walking = pawn.phasingCore().isWalking();
            } else if (mob instanceof GridEncounterMob walker) {
                down = walker.supportFace();
                walking = walker.isMovingForAnimation();
                // The guard field carries guardCharge for encounter mobs but phase for
                // interceptors.
                guard = walker.guardCharge();
            } else if (mob instanceof ChronomalyEntity eye) {
                down = eye.bridgeDown();
            } else if (mob instanceof TachyonInterceptor fighter) {
                down = fighter.supportFace();
                guard = fighter.phase();
            }
            Vec3 position = mob.position().subtract(origin);
            // Each component is narrowed to float and widened back, so the stored vector holds
            // only float-representable values.
            position = new Vec3((float) position.x, (float) position.y, (float) position.z);
            actors.add(new GridRoomActorsPayload.Actor(
                    mob.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()), layer,
                    position, down, mob.yBodyRot, mob.yHeadRot, mob.getXRot(), walking,
                    mob.isBaby(), mob.getMainHandItem().is(Items.BOW), guard));
        }
    }
}
