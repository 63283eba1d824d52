/*
 * Records the recent centre positions of entities that are dashing or otherwise rushing, and draws
 * each history as a soft blue tube that follows the entity and fades with age and distance. The
 * client tick handler is the only writer: it samples positions once per unpaused tick, clears
 * trails on teleports or level changes, and ages old samples out. The render handler reads the
 * same static state at the after-particles stage, smooths each history into a camera-relative
 * Catmull-Rom path, and sweeps elliptical rings along it, joining neighbouring rings with quads.
 * Sample ages are measured in the shared tick counter.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.entity.ForthcomingPageEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.TachyonInterceptor;
import com.velnelia.item.TemporalCurios;
import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.tesseract.GridGravity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Draws blue ribbon trails behind rushing entities. */
public final class BlueCometRendering {
    /**
     * Ticks a sample stays visible; fade reaches zero at this age, and tick() keeps samples one
     * tick longer.
     */
    private static final float LIFETIME = 13f;
    /**
     * Maximum ribbon length in blocks, measured along the smoothed curve from the head.
     */
    private static final double LENGTH = 12;
    private static final double MAX_STEP = 9;
    private static final int RING_SIDES = 12;
    /**
     * Unit-circle table filled in the static block: index side holds the cosine (RING_X) and sine
     * (RING_Y) of side twelfths of a full turn.
     */
    private static final double[] RING_X = new double[RING_SIDES];
    private static final double[] RING_Y = new double[RING_SIDES];
    /**
     * Identity-keyed so each entity object has its own history whatever its equals does; entries
     * are removed once their samples expire, which also releases removed entities.
     */
    private static final Map<Entity, ArrayDeque<Sample>> TRAILS = new IdentityHashMap<>();
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "velnelia", "textures/stasis_white.png");
    /**
     * Translucent quads over a plain white texture, so the colour comes from the vertex colour; no
     * culling shows both faces of the tube, and colour-only writes keep the trail out of the depth
     * buffer. The shader is looked up through a method reference each time the state is applied,
     * so reloads and shader-pack toggles take effect without rebuilding this type.
     */
    private static final RenderType COMET = RenderType.create("velnelia_blue_comet",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(BlueCometRendering::currentShader))
                    .setTextureState(new RenderStateShard.TextureStateShard(WHITE, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));
    /**
     * Level the trails belong to; a different client level means every stored entity is stale.
     */
    private static ClientLevel world;
    /**
     * Client ticks counted since the current level was seen; paused ticks are not counted.
     */
    private static long tick;
    /**
     * Null until a load succeeds, and reset at the start of every reload.
     */
    private static ShaderInstance shader;

    static {
        // Twelve evenly spaced angles, e.g. side 3 is a quarter turn: cos 0, sin 1.
        for (int side = 0; side < RING_SIDES; side++) {
            double angle = side * 2 * Math.PI / RING_SIDES;
            RING_X[side] = Math.cos(angle);
            RING_Y[side] = Math.sin(angle);
        }
    }

    private BlueCometRendering() {
    }

    /**
     * A centre position and the tick it was recorded; in path() the point is rewritten relative to
     * the camera.
     */
    private record Sample(Vec3 point, long tick) {
    }

    /**
     * One cross-section of the tube: up is a unit vector, vertical and horizontal are the ellipse
     * semi-axes already scaled by height and radius, progress is distance along the ribbon over
     * LENGTH, and fade is the alpha factor.
     */
    private record Ring(Vec3 center, Vec3 up, Vec3 vertical, Vec3 horizontal, float progress, float fade) {
    }

    public static void registerShaders(RegisterShadersEvent event) {
        // Cleared first so a failed reload falls back instead of keeping a shader from the
        // previous resource set.
        shader = null;
        try {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("velnelia", "blue_comet");
            // The callback stores the instance only once the event has finished loading it.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id,
                    DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
        } catch (IOException | RuntimeException exception) {
            // The render layer will use the stable fallback shader if this fails.
            VelneliaMod.LOGGER.warn("Could not load the blue comet shader", exception);
        }
    }

    private static ShaderInstance currentShader() {
        // The custom shader is skipped whenever a shader pack is active; the vanilla
        // position-texture-colour shader is used instead.
        return shader != null && !ShaderPackCompat.isShaderPackActive() ? shader
                : GameRenderer.getPositionTexColorShader();
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // On a level change the old histories refer to entities of another level, so they are
        // dropped and the clock restarts.
        if (client.level != world) {
            TRAILS.clear();
            world = client.level;
            tick = 0;
        }
        // Returning before tick++ freezes ages while paused, so trails do not fade under a pause
        // screen.
        if (world == null || client.isPaused()) {
            return;
        }
        tick++;
        for (Entity entity : world.entitiesForRendering()) {
            Vec3 camera = client.gameRenderer.getMainCamera().getPosition();
            // Compared with a squared distance, so only entities within 96 blocks of the camera
            // are sampled.
            if (!rushing(entity) || entity.distanceToSqr(camera) > 9_216) {
                continue;
            }
            ArrayDeque<Sample> history = TRAILS.computeIfAbsent(entity, ignored -> new ArrayDeque<>());
            Vec3 point = entity.getBoundingBox().getCenter();
            Sample last = history.peekLast();
            // A jump of more than 9 blocks (81 squared) is treated as a teleport: the old trail is
            // discarded rather than joined to the new spot.
            if (last != null && last.point.distanceToSqr(point) > 81) {
                history.clear();
                last = null;
            }
            if (last == null) {
                // Seed a new trail with the entity's previous-tick position so it starts right away.
                Vec3 previous = entity.getPosition(0).add(point.subtract(entity.position()));
                double jump = previous.distanceToSqr(point);
                // Seeded only when the entity moved more than 0.05 blocks but not past the
                // teleport limit, so a standing entity gets no zero-length segment.
                if (jump > 0.0025 && jump <= 81) {
                    history.addLast(new Sample(previous, tick - 1));
                }
            }
            // New samples need more than 0.05 blocks of movement, so a stationary rushing entity
            // adds nothing and its trail ages out.
            if (last == null || last.point.distanceToSqr(point) > 0.0025) {
                history.addLast(new Sample(point, tick));
            }
        }
        // Drops samples older than LIFETIME + 1 ticks from the front, e.g. at tick 30 a sample
        // from tick 15 goes and one from tick 16 stays; trails left empty are removed with their
        // entity keys, which keeps every stored history non-empty.
        TRAILS.values().removeIf(trail -> {
            while (!trail.isEmpty() && tick - trail.getFirst().tick > LIFETIME + 1) {
                trail.removeFirst();
            }
            return trail.isEmpty();
        });
    }

    private static boolean rushing(Entity entity) {
        // Pages count as long as they exist; any other entity must be an alive living entity in
        // one of the listed rushing states.
        if (entity instanceof ForthcomingPageEntity) {
            return !entity.isRemoved();
        }
        return entity instanceof LivingEntity living && living.isAlive()
                && (BlueShift.active(living) || entity instanceof TachyonInterceptor mob && mob.isDashing()
                || entity instanceof GridBoss boss && boss.dashing()
                || entity instanceof Player player && TemporalCurios.momentum(player) > 0);
    }

    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame at a single stage, never into a shadow-map pass, and only while the
        // trails match the current level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world != Minecraft.getInstance().level || TRAILS.isEmpty()
                || ShaderPackCompat.isShadowPass()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer mesh = buffers.getBuffer(COMET);
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f pose = event.getPoseStack().last().pose();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (Map.Entry<Entity, ArrayDeque<Sample>> entry : TRAILS.entrySet()) {
            Entity entity = entry.getKey();
            ArrayDeque<Sample> history = entry.getValue();
            // The head stays attached to the live entity only if it still rushes and got a sample
            // this tick; otherwise the trail stays where it was left and just fades.
            boolean attached = rushing(entity) && !entity.isRemoved() && history.getLast().tick == tick;
            List<Sample> path = path(entity, history, attached, partial, camera);
            if (path.size() > 1) {
                // tick - 1 + partial puts now between the previous and current tick, the span the
                // interpolated entity position covers, so the newest sample starts at age zero.
                drawRibbon(mesh, pose, path, entity.getBoundingBox(), bodyUp(entity), tick - 1 + partial);
            }
        }
        // Flushes this render type at once, so the trails are drawn at this stage and not later
        // with other buffered geometry.
        buffers.endBatch(COMET);
    }

    /**
     * Builds the trail from the newest sample to the oldest, relative to the camera. While attached, the head follows
     * the interpolated body position; samples that jump too far end the path and near-duplicates are skipped.
     */
    private static List<Sample> path(Entity entity, ArrayDeque<Sample> history, boolean attached, float partial, Vec3 camera) {
        // history is never empty here because tick() removes empty trails, so the next() below
        // always succeeds.
        List<Sample> path = new ArrayList<>(history.size());
        Iterator<Sample> samples = history.descendingIterator();
        Sample head = samples.next();
        if (attached) {
            // Offset from feet to box centre, matching how the samples were taken.
            Vec3 body = entity.getBoundingBox().getCenter().subtract(entity.position());
            head = new Sample(entity.getPosition(partial).add(body), head.tick);
        }
        Vec3 last = head.point;
        path.add(new Sample(last.subtract(camera), head.tick));
        while (samples.hasNext()) {
            Sample sample = samples.next();
            double distance = last.distanceToSqr(sample.point);
            // Stops at the first gap over 9 blocks so the ribbon never bridges a teleport.
            if (distance > 81) {
                break;
            }
            // Kept points stay more than 0.04 blocks apart, so drawRibbon never normalizes a
            // zero-length first direction.
            if (distance < 0.0016) {
                continue;
            }
            last = sample.point;
            // Stored relative to the camera so the view pose matrix applies directly to the
            // vertices.
            path.add(new Sample(last.subtract(camera), sample.tick));
        }
        return path;
    }

    private static Vec3 bodyUp(Entity entity) {
        // The tube's up axis follows the entity's own gravity: an interceptor's support face, a
        // player's grid gravity when active, else world down; e.g. DOWN gives (0, 1, 0).
        Direction down = entity instanceof TachyonInterceptor interceptor ? interceptor.supportFace()
                : entity instanceof Player player && GridGravity.active(player) ? GridGravity.down(player) : Direction.DOWN;
        return Vec3.atLowerCornerOf(down.getOpposite().getNormal());
    }

    private static void drawRibbon(VertexConsumer mesh, Matrix4f pose, List<Sample> path, AABB body, Vec3 bodyUp, double now) {
        // Needs at least two points, which render() checks; the first ring sits at the head with
        // progress 0, using bodyUp as its own previous up.
        Sample first = path.getFirst();
        Vec3 previous = first.point;
        Vec3 direction = path.get(1).point.subtract(previous).normalize();
        Ring ring = ring(previous, direction, bodyUp, bodyUp, body, now, first.tick, 0);
        double distance = 0;
        // Walks segments from newest to oldest and stops once LENGTH blocks of curve have been
        // emitted, even if older samples remain.
        for (int i = 0; i < path.size() - 1 && distance < LENGTH; i++) {
            Sample start = path.get(i);
            Sample end = path.get(i + 1);
            // End points are repeated as their own neighbours, so the curve at each end is shaped
            // only from the inner side.
            Vec3 before = i == 0 ? start.point : path.get(i - 1).point;
            Vec3 after = i + 2 == path.size() ? end.point : path.get(i + 2).point;
            // Splits each segment into pieces of at most 0.4 blocks, e.g. a 1.0-block segment
            // gives ceil(2.5) = 3 pieces.
            int pieces = Math.max(1, (int) Math.ceil(start.point.distanceTo(end.point) / 0.4));
            for (int step = 1; step <= pieces && distance < LENGTH; step++) {
                double amount = (double) step / pieces;
                Vec3 next = curve(before, start.point, end.point, after, amount);
                Vec3 delta = next.subtract(previous);
                double length = delta.length();
                // Skips steps too short to give a direction; previous stays put so the next step
                // measures from it.
                if (length < 1.0e-5) {
                    continue;
                }
                direction = delta.scale(1 / length);
                // Clips the final step so the ribbon ends exactly at LENGTH, e.g. with 11.8 blocks
                // done, a 0.4-block step is cut to 0.2.
                if (distance + length > LENGTH) {
                    next = previous.add(direction.scale(LENGTH - distance));
                }
                distance = Math.min(LENGTH, distance + length);
                // The sample tick is interpolated between the segment's two samples for fading,
                // and the last ring's up is passed on so the tube does not twist between rings.
                Ring nextRing = ring(next, direction, bodyUp, ring.up, body, now, Mth.lerp(amount, start.tick, end.tick), distance);
                connect(mesh, pose, ring, nextRing);
                previous = next;
                ring = nextRing;
            }
        }
    }

    /** Catmull-Rom interpolation between start and end, shaped by the neighbouring points. */
    private static Vec3 curve(Vec3 before, Vec3 start, Vec3 end, Vec3 after, double amount) {
        // Hermite form with tangents (end - before) / 2 and (after - start) / 2: at amount 0 only
        // start remains, and at amount 1 the first weight is 3 - 2 = 1 while the others are 0,
        // giving end.
        double p2 = amount * amount;
        double p3 = p2 * amount;
        return start
                .add(end.subtract(start).scale(3 * p2 - 2 * p3))
                .add(end.subtract(before).scale(0.5 * (p3 - 2 * p2 + amount)))
                .add(after.subtract(start).scale(0.5 * (p3 - p2)));
    }

    private static Ring ring(Vec3 point, Vec3 direction, Vec3 bodyUp, Vec3 previousUp, AABB body, double now,
                             double sampleTick, double distance) {
        // Removes the component of bodyUp along the travel direction, leaving an up perpendicular
        // to it.
        Vec3 up = bodyUp.subtract(direction.scale(bodyUp.dot(direction))).normalize();
        // When the direction is (nearly) parallel to bodyUp the projection is degenerate and the
        // normalized result is shorter than unit; the previous ring's up, then an arbitrary axis
        // not parallel to direction, are tried instead.
        if (up.lengthSqr() < 0.01) {
            up = previousUp.subtract(direction.scale(previousUp.dot(direction))).normalize();
            if (up.lengthSqr() < 0.01) {
                Vec3 arbitrary = Math.abs(direction.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
                up = direction.cross(arbitrary).normalize();
            }
        }
        // Keeps up on the same side as the previous ring so consecutive rings do not flip 180
        // degrees and pinch the tube.
        if (up.dot(previousUp) < 0) {
            up = up.scale(-1);
        }
        // direction and up are perpendicular unit vectors, so side is a unit vector completing the
        // frame.
        Vec3 side = direction.cross(up);
        float progress = (float) (distance / LENGTH);
        // E.g. a sample 6.5 ticks older than now has age 0.5.
        float age = (float) Math.max(0, now - sampleTick) / LIFETIME;
        // Fades with the sample's age and towards the end of the ribbon.
        float fade = Mth.clamp(1 - age, 0, 1) * Mth.clamp((1 - progress) / 0.4f, 0, 1);
        // A sine travelling along the ribbon over time; its weight grows from 0 at the head to
        // full at 2.1 blocks, so the part at the entity stays still.
        double wave = Math.sin(distance * 1.4 - now * 0.58) * Math.min(distance / 2.1, 1);
        // Height is half the body's extent along up plus 0.14, shrinking to 80% as fade drops and
        // swaying by 3.5% with the wave; the width uses the extent along side and shrinks to 62%.
        double height = (halfSize(body, up) + 0.14) * (0.8 + 0.2 * fade + wave * 0.035);
        double radius = (0.14 + halfSize(body, side) * 0.82) * (0.62 + 0.38 * fade);
        // The centre is also nudged along up by the wave, so the tube ripples as well as swells.
        return new Ring(point.add(up.scale(wave * height * 0.18)), up, up.scale(height), side.scale(radius),
                progress, fade);
    }

    private static double halfSize(AABB body, Vec3 axis) {
        // Half the box's extent measured along the axis, e.g. a 0.6 × 1.8 × 0.6 box along (0, 1,
        // 0) gives 0.9.
        return 0.5 * (Math.abs(axis.x) * body.getXsize() + Math.abs(axis.y) * body.getYsize()
                + Math.abs(axis.z) * body.getZsize());
    }

    private static void connect(VertexConsumer mesh, Matrix4f pose, Ring from, Ring to) {
        // Twelve quads per pair of rings; side 11 wraps to 0 to close the tube.
        for (int side = 0; side < RING_SIDES; side++) {
            int next = (side + 1) % RING_SIDES;
            // Vertices go around each quad's edge, as QUADS mode needs; with culling off the
            // winding direction does not matter.
            vertex(mesh, pose, from, side);
            vertex(mesh, pose, to, side);
            vertex(mesh, pose, to, next);
            vertex(mesh, pose, from, next);
        }
    }

    private static void vertex(VertexConsumer mesh, Matrix4f pose, Ring ring, int side) {
        // The sine scales the vertical semi-axis and the cosine the horizontal one, tracing an
        // ellipse around the centre.
        double vertical = RING_Y[side];
        Vec3 point = ring.center.add(ring.vertical.scale(vertical)).add(ring.horizontal.scale(RING_X[side]));
        mesh.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setUv(ring.progress, (float) (0.5 + vertical * 0.5))
                .setColor(42, 156, 249, Math.round(132 * ring.fade));
    }
}
