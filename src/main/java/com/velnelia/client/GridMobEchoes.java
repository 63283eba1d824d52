/*
 * Samples the poses of nearby visible grid mobs every five ticks into fixed ring buffers, one per
 * mob UUID, then replays older frames as translucent copies in other grid nodes. tick records the
 * frames and drops mobs that stop being seen. Each Pass lives for one render pass and calls drawAt
 * per node, choosing mobs and delays from a hash of the node and the mob's UUID, so each node's
 * choice is stable from frame to frame. The histories map is static and shared between tick and
 * every Pass; clear empties it.
 */
package com.velnelia.client;

import com.velnelia.client.entity.FrozenPose;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Records the recent poses of nearby grid mobs and draws faded copies of them
 * in other grid nodes, some time behind.
 */
final class GridMobEchoes {
    private static final int INTERVAL = 5;
    /**
     * With 129 slots at 5 ticks each, a history reaches back 645 ticks.
     */
    private static final int HISTORY_SIZE = 129;
    /**
     * Caps how many mobs are tracked. Extra mobs are ignored until an older history is dropped.
     */
    private static final int MAX_SOURCES = 16;
    private static final int MAX_VISIBLE_COPIES = 4;
    private static final Map<UUID, History> histories = new LinkedHashMap<>();

    private GridMobEchoes() {
    }

    /** Forgets all recorded histories. */
    static void clear() {
        histories.clear();
    }

    private record Frame(long time, BlockPos origin, Vec3 local, float yaw, FrozenPose pose) {
    }

    private static final class History {
        /**
         * A separate entity made from the source's type. It is used only as a rendering model for
         * the echoes.
         */
        final Mob model;
        final Frame[] frames = new Frame[HISTORY_SIZE];
        long lastSeen;

        History(Mob model) {
            this.model = model;
        }

        void record(Mob mob, long now) {
            // Stores the position relative to the centre of the mob's current node, so the frame
            // can be replayed in any other node.
            BlockPos origin = GridSpace.center(mob.blockPosition());
            Vec3 position = mob.position().subtract(Vec3.atCenterOf(origin));
            frames[index(now)] = new Frame(now, origin, position, mob.getYRot(), FrozenPose.of(mob));
            lastSeen = now;
        }

        Frame at(long time) {
            // Rejects times after the last sample and times 645 or more ticks before it. Beyond
            // that, the ring slot may already hold a newer frame.
            if (time < 0 || time > lastSeen || lastSeen - time >= HISTORY_SIZE * INTERVAL) {
                return null;
            }
            Frame frame = frames[index(time)];
            // The slot holds the frame for time rounded down to a multiple of 5. For example, a
            // lookup at 1003 hits slot 71 and matches only a frame stamped 1000, not a stale one
            // from an earlier lap of the ring.
            return frame != null && frame.time == time - time % INTERVAL ? frame : null;
        }

        private int index(long tick) {
            return Math.floorMod(tick / INTERVAL, frames.length);
        }
    }

    /** Samples a bounded number of visible grid mobs near the camera. */
    static void tick(ClientLevel world, Vec3 camera) {
        long now = world.getGameTime();
        if (now % INTERVAL != 0) {
            return;
        }
        // Drops any mob not seen for more than 140 ticks. This also frees places under
        // MAX_SOURCES.
        histories.values().removeIf(history -> now - history.lastSeen > 28 * INTERVAL);
        for (Entity entity : world.entitiesForRendering()) {
            // Mobs hidden for a blink are not recorded.
            boolean visible = entity instanceof ChronomalyEntity anomaly && !anomaly.isHiddenForBlink()
                    || entity instanceof GridEncounterMob mob && !mob.isHiddenForBlink();
            if (!visible
                    || !(entity instanceof Mob source) || !source.isAlive() || source.isInvisible()
                    || source.distanceToSqr(camera) > 144 * 144) {
                continue;
            }

            UUID id = source.getUUID();
            History history = histories.get(id);
            if (history == null && histories.size() < MAX_SOURCES
                    && source.getType().create(world) instanceof Mob model) {
                history = new History(model);
                histories.put(id, history);
            }
            if (history != null) {
                history.record(source, now);
            }
        }
    }

    /** Draws at most a few echoes per render pass, each mob at most once. */
    static final class Pass {
        private final RenderLevelStageEvent event;
        private final Set<UUID> rendered = new HashSet<>();
        private final long now;

        Pass(RenderLevelStageEvent event, long now) {
            this.event = event;
            this.now = now;
        }

        /** Draws one echo at the node, picked by a hash of the node and each mob. */
        void drawAt(BlockPos node, int distance) {
            // Nodes more than 6 away get no echo. The copy limit counts across every drawAt call
            // in this pass.
            if (distance > 6 || rendered.size() >= MAX_VISIBLE_COPIES) {
                return;
            }

            int nodeSeed = Long.hashCode(node.asLong() * -7_046_029_254_386_353_131L);
            for (Map.Entry<UUID, History> entry : histories.entrySet()) {
                UUID id = entry.getKey();
                int seed = nodeSeed ^ id.hashCode();
                // floorMod 4 keeps roughly one mob in four per node, and a mob already drawn in
                // this pass is skipped.
                if (rendered.contains(id) || Math.floorMod(seed, 4) != 0) {
                    continue;
                }

                History history = entry.getValue();
                // cycle runs from 0 to 99 and shifts with time. Bit 2 of the seed picks a 200 or
                // 600 tick delay. For example, at now 10000 with cycle 40 and delay 200, the
                // lookup is at 9780.
                int cycle = Math.floorMod(now + seed, 100);
                int delay = (seed & 4) == 0 ? 200 : 600;
                Frame frame = history.at(now - delay - cycle / 2);
                if (frame == null) {
                    // Falls back to about 40 ticks back when the long delay has no frame, for
                    // example past the 645-tick window.
                    frame = history.at(now - INTERVAL * 8 - cycle / 2);
                }
                // A mob is not echoed in the node where the frame was recorded.
                if (frame == null || node.equals(frame.origin)) {
                    continue;
                }

                // Fades in over the first 12 steps of the cycle and out over the last 14. Cycle 0
                // gives 0 and is skipped, cycle 1 gives about 0.083 and is drawn, and cycle 40
                // gives full strength.
                float fade = Math.min(1.0F, Math.min(cycle / 12.0F, (100 - cycle) / 14.0F));
                if (fade <= 0.05F) {
                    continue;
                }
                draw(node, history.model, frame, fade);
                rendered.add(id);
                // Draws one echo per node, then stops.
                return;
            }
        }

        private void draw(BlockPos node, Mob model, Frame frame, float fade) {
            Minecraft mc = Minecraft.getInstance();
            EntityRenderer<? super Mob> renderer = mc.getEntityRenderDispatcher().getRenderer(model);
            // Node centre plus the recorded local offset, made camera-relative to match the pose
            // stack of the render stage.
            Vec3 position = Vec3.atCenterOf(node).add(frame.local)
                    .subtract(event.getCamera().getPosition());
            PoseStack pose = event.getPoseStack();
            // The echo buffer's opacity peaks at 0.72 when fully faded in.
            MultiBufferSource echo = GridVisuals.echoBuffer(mc.renderBuffers().bufferSource(), 0.72F * fade);

            pose.pushPose();
            try {
                pose.translate(position.x, position.y, position.z);
                frame.pose.render(model, 0.0F, () -> VanillaPhase.withSource(echo,
                        () -> renderer.render(model, frame.yaw, 0.0F, pose, echo, LightTexture.FULL_BRIGHT)));
            } finally {
                // The pop runs in finally, so the shared pose stack stays balanced even if
                // rendering throws.
                pose.popPose();
            }
        }
    }
}
