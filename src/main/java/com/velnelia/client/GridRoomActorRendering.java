/*
 * Keeps client-side mobs for the actors the server reports in one grid room and draws them at a
 * caller's offset and scale. accept rebuilds PROJECTIONS from each payload and records the room
 * and whether it is sealed. render poses and draws the projections of one layer for that room. The
 * static level, room and sealed fields are shared by both and are cleared when the client level
 * changes, and each Projection glides between positions over four ticks.
 */
package com.velnelia.client;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.PhasingMob;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.network.GridRoomActorsPayload;
import com.velnelia.tesseract.GridPortalGeometry;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

final class GridRoomActorRendering {
    /**
     * Keyed by payload actor id; only actors in the latest packet remain.
     */
    private static final Map<Integer, Projection> PROJECTIONS = new HashMap<>();
    /**
     * One vertex buffer shared by every render call; endBatch flushes it before render returns.
     */
    private static final ByteBufferBuilder VERTICES = new ByteBufferBuilder(32_768);
    private static ClientLevel level;
    private static BlockPos room;
    private static boolean sealed;

    private GridRoomActorRendering() {}

    /**
     * Compared by reference, so any new ClientLevel instance drops all projections and room state.
     */
    static void resetIfLevelChanged(ClientLevel current) {
        if (level == current) return;
        PROJECTIONS.clear();
        level = current;
        room = null;
        sealed = false;
    }

    static void accept(GridRoomActorsPayload packet) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null || !current.dimension().equals(GridSpace.DIMENSION)) return;
        resetIfLevelChanged(current);
        // A payload for another room discards every projection, so old mobs are never reused
        // there.
        if (!packet.room().equals(room)) {
            PROJECTIONS.clear();
            room = packet.room();
        }
        sealed = packet.sealed();
        HashSet<Integer> seen = new HashSet<>();
        for (GridRoomActorsPayload.Actor actor : packet.actors()) {
            Projection projection = PROJECTIONS.get(actor.id());
            // A changed type under the same id falls through to a fresh mob, which replaces the
            // old entry.
            if (projection != null && projection.actor.type().equals(actor.type())) {
                projection.update(actor, current.getGameTime());
            } else {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(actor.type());
                // Unknown or non-Mob types are skipped, and because their id never reaches seen,
                // any old entry for it is removed below.
                if (type == null || !(type.create(current) instanceof Mob mob)) continue;
                if (!(mob instanceof PhasingMob) && !(mob instanceof ChronomalyEntity)
                        && !(mob instanceof GridEncounterMob) && !(mob instanceof TachyonInterceptor)
                        && !(mob instanceof GridBoss)) continue;
                mob.setId(-actor.id());
                if (mob instanceof GridBoss boss) boss.placeInInnerEye(packet.room());
                projection = new Projection(mob, actor, current.getGameTime());
                PROJECTIONS.put(actor.id(), projection);
            }
            seen.add(actor.id());
        }
        // Drops projections for actors absent from this packet.
        PROJECTIONS.keySet().retainAll(seen);
    }

    static boolean sealed(BlockPos node) {
        return sealed && node.equals(room);
    }

    static void render(BlockPos node, int layer, Vec3 relative, double scale, float partial, Direction face) {
        if (!node.equals(room) || PROJECTIONS.isEmpty()) return;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(VERTICES);
        long tick = level.getGameTime();
        for (Projection projection : PROJECTIONS.values()) {
            if (projection.actor.layer() != layer) continue;
            Vec3 local = projection.position(tick + (double) partial);
            // Negative layers skip actors whose GridSpace.radius is under 2.515; with a face
            // given, actors more than 8.5 along it are skipped too.
            if (layer < 0 && GridSpace.radius(local) < 2.515) continue;
            if (face != null && GridPortalGeometry.along(local, face) > 8.5) continue;
            Mob mob = projection.mob;
            // Posing is keyed on the whole tick, so repeated render calls within one tick pose
            // each mob only once.
            projection.pose(tick);
            // The boss gets a real position, its room middle plus the offset, with the old
            // position synced to it.
            if (mob instanceof GridBoss boss) {
                Vec3 feet = boss.roomMiddle().add(local);
                boss.setPos(feet.x, feet.y, feet.z);
                boss.setOldPosAndRot();
            }
            PoseStack pose = new PoseStack();
            Vec3 position = relative.add(local.scale(scale));
            pose.translate(position.x, position.y, position.z);
            pose.scale((float) scale, (float) scale, (float) scale);
            // FULL_BRIGHT is packed full block and sky light, so projections are drawn fully lit.
            dispatcher.getRenderer(mob).render(mob, mob.yBodyRot, partial, pose, buffers, LightTexture.FULL_BRIGHT);
        }
        buffers.endBatch();
    }

    private static final class Projection {
        final Mob mob;
        GridRoomActorsPayload.Actor actor;
        Vec3 from;
        long updated;
        long animated = Long.MIN_VALUE;

        Projection(Mob mob, GridRoomActorsPayload.Actor actor, long now) {
            this.mob = mob;
            this.actor = actor;
            this.from = actor.position();
            this.updated = now;
        }

        Vec3 position(double now) {
            // Linear glide over four ticks: updated at tick 100 and drawn at 102.5, progress is
            // 0.625; from tick 104 on it sits on the target.
            double progress = Math.clamp((now - updated) / 4.0, 0, 1);
            return from.lerp(actor.position(), progress);
        }

        void update(GridRoomActorsPayload.Actor next, long now) {
            // An identical actor leaves the timer untouched, so a glide in progress does not
            // restart.
            if (actor.equals(next)) return;
            // Moves under 2 blocks on the same layer glide from the spot currently shown; larger
            // moves or layer changes snap.
            from = actor.layer() == next.layer()
                    && actor.position().distanceToSqr(next.position()) < 4
                    ? position(now) : next.position();
            actor = next;
            updated = now;
        }

        void pose(long tick) {
            // animated starts at Long.MIN_VALUE, so the first call always poses.
            if (tick == animated) return;
            // The modulo keeps the value within int range before the cast.
            mob.tickCount = (int) (tick % 24000);
            mob.setYRot(actor.bodyYaw());
            mob.yBodyRotO = mob.yBodyRot = actor.bodyYaw();
            mob.yHeadRotO = mob.yHeadRot = actor.headYaw();
            mob.setXRot(actor.pitch());
            mob.xRotO = actor.pitch();
            if (mob.isBaby() != actor.baby()) mob.setBaby(actor.baby());
            if (mob.getMainHandItem().is(Items.BOW) != actor.bow()) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, actor.bow() ? new ItemStack(Items.BOW) : ItemStack.EMPTY);
            }
            mob.walkAnimation.update(actor.walking() ? 0.72F : 0F, 0.4F);
            // Branches are tried in order; a PhasingMob already on the reported face is not
            // re-placed and goes on to the later checks.
            if (mob instanceof PhasingMob phasing && phasing.gridFace() != actor.down()) {
                phasing.placeOnGridFace(room, actor.down(), Vec3.ZERO);
            } else if (mob instanceof GridEncounterMob encounter) {
                encounter.applyPreviewPose(actor.down(), actor.walking(), actor.guard());
            } else if (mob instanceof ChronomalyEntity chronomaly) {
                chronomaly.setBridgeDown(actor.down());
            } else if (mob instanceof TachyonInterceptor interceptor) {
                interceptor.applyPreviewPose(actor.down(), (int) actor.guard());
            }
            animated = tick;
        }
    }
}
