/*
 * Draws the GridBoss entity as a posed model at twice its size, with an optional seal emblem on
 * its chest and translucent floor markings during charge stages and dodge cues. The static
 * drawGroundForecast is the separate entry for level-stage events; through drawMirror it draws
 * attack forecasts in camera-relative world space. All flat geometry goes through the Marks
 * record, which turns bands, rings and disks into position-colour quads in the REFLECTION render
 * type. render picks an animation clip from the entity's stage and draws the model inside a pushed
 * pose. After popping that pose it draws world marks relative to the entity's interpolated
 * position.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.client.VanillaPhase;
import com.velnelia.effect.ForthcomingSeals;
import com.velnelia.entity.ForthcomingCue;
import com.velnelia.entity.ForthcomingFight;
import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.ForthcomingArena;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

@SuppressWarnings("null")
public final class ForthcomingRenderer extends EntityRenderer<GridBoss> {
    /**
     * Colours are packed as 0xRRGGBB; Marks.quad splits them into channels, and alpha is always
     * passed separately.
     */
    private static final int CYAN = 0x6EEBFF;
    private static final int ICE = 0xE1FDFF;
    private static final int BLUE = 0x258AFF;
    private static final int INK = 0x05081A;
    /**
     * Position-colour quads with translucent blending, a colour-only write mask so no depth is
     * written, and no face culling so the marks show from above and below; buffers of this type
     * are sorted on upload.
     */
    private static final RenderType REFLECTION = RenderType.create(
            "velnelia_oracle_reflection", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(
                            new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));
    /**
     * Unit axes: X and Z span the horizontal plane for floor rings, and UP serves as the width
     * direction for ribbons that should face sideways.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    public ForthcomingRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(GridBoss oracle) {
        return OracleModel.texture(oracle.oraclePhaseTwo());
    }

    /**
     * The || lets the entity render when the room bounds are visible even though its own box is
     * culled, so room-wide floor marks do not vanish; mirages never get this extra case.
     */
    @Override
    public boolean shouldRender(GridBoss oracle, Frustum frustum,
            double camX, double camY, double camZ) {
        return super.shouldRender(oracle, frustum, camX, camY, camZ)
                || !oracle.oracleMirage() && frustum.isVisible(oracle.roomBounds());
    }

    @Override
    public void render(GridBoss oracle, float yaw, float partialTicks,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // Fractional tick time; the stage and cue timestamps compared against it are in ticks too.
        double gameTime = oracle.level().getGameTime() + (double) partialTicks;
        // A dying entity at stage 10 is handed entirely to ForthcomingDeathRendering, with the
        // ticks since that stage began, clamped at zero.
        if (oracle.oracleStage() == ForthcomingFight.DYING && oracle.isDeadOrDying()) {
            ForthcomingDeathRendering.draw(
                    oracle, yaw, partialTicks, pose, buffers,
                    (float) Math.max(0, gameTime - oracle.oracleStageAt()));
            return;
        }
        // Seconds within a 160-tick loop, so 0 to 8; it drives the idle clip and the seal pulse.
        float local = (float) (gameTime % 160) / 20f;
        // Seconds since the current stage began, never negative.
        float stageAge = (float) Math.max(0, (gameTime - oracle.oracleStageAt()) / 20d);
        boolean mirage = oracle.oracleMirage();
        int stage = oracle.oracleStage();
        // 3: cast, 2: charge, 1: shuffle, 0: idle
        int clip = stage == 5 || oracle.isDeadOrDying()
                ? 3
                : stage == 6 || stage == 3 ? 2
                : stage == 1 ? 1
                : 0;
        // The idle clip loops on local time, while the other clips play from stage start; stage 3
        // enters the charge clip 0.70 s in, so 0.3 s into stage 3 gives clipTime 1.0.
        float clipTime = clip == 0 ? local
                : stage == 3 ? stageAge + .70f : stageAge;
        // frame may be null, which is why the seal below also checks it.
        OracleModel.Frame frame = OracleModel.frame(clip, clipTime);
        pose.pushPose();
        try {
            // While shuffling, the model is shifted from the entity's interpolated position to the
            // shuffle point; the entity itself does not move.
            Vec3 shuffle = oracle.oracleShufflePosition(gameTime);
            if (shuffle != null) {
                Vec3 offset = shuffle.subtract(oracle.getPosition(partialTicks));
                pose.translate(offset.x, offset.y, offset.z);
            }
            // Rotation comes before the scale, so the doubling applies in the model's turned
            // space.
            pose.mulPose(Axis.YP.rotationDegrees(-yaw));
            pose.scale(2, 2, 2);
            // Fades out over the death animation: deathTime 0 gives 240, 10 gives 120, 20 and
            // later give 0.
            int alpha = oracle.isDeadOrDying()
                    ? Mth.clamp((20 - oracle.deathTime) * 12, 0, 255) : 255;
            OracleModel.draw(frame, pose, buffers, oracle.oracleShellGame(),
                    0xFFFFFF, alpha, oracle.oraclePageMask(),
                    oracle.oraclePhaseTwo());
            // The seal needs a valid Seal index and a frame, and is kept out of shadow passes and
            // silhouette buffers.
            int revealed = oracle.oracleReveal();
            if (!mirage && revealed >= 0 && revealed < ForthcomingSeals.Seal.values().length
                    && frame != null && !ShaderPackCompat.isShadowPass()
                    && !(buffers instanceof VanillaPhase.SilhouetteSource)) {
                drawSeal(pose.last(), buffers, frame,
                        ForthcomingSeals.Seal.values()[revealed], local);
            }
        } finally {
            // Popping in finally keeps the stack balanced if drawing throws; the marks below use
            // the caller's pose, unscaled and unrotated, in coordinates relative to the entity.
            pose.popPose();
        }
        // Floor marks are skipped for mirages, shadow and silhouette passes, and anything not
        // alive.
        if (mirage || ShaderPackCompat.isShadowPass()
                || buffers instanceof VanillaPhase.SilhouetteSource || !oracle.isAlive()) {
            return;
        }
        // Floor points are made relative to the entity position because the pose here is
        // entity-relative; each later ring sits a few thousandths higher so overlapping rings do
        // not share a plane.
        if (stage == 6 || stage == 3) {
            Vec3 base = oracle.getPosition(partialTicks);
            ForthcomingArena room = new ForthcomingArena(oracle.roomCenter());
            Vec3 floor = room.floorCenter().subtract(base).add(0, .039, 0);
            Marks marks = new Marks(pose.last(), buffers.getBuffer(REFLECTION));
            // Oscillates between 0 and 1.
            double pulse = .5 + .5 * Math.sin(stageAge * 16);
            // Stage 3 grows from radius 2.5 to a cap of 4.8 after 1.15 s; stage 6 grows without
            // limit, reaching 4.85 at 2 s.
            double charge = stage == 3
                    ? 2.5 + Math.min(stageAge, 1.15) * 2.0
                    : 1.25 + stageAge * 1.8;
            // Alpha pulses between 171 and 234.
            marks.ring(floor, X, Z, charge, .11, CYAN,
                    (int) (171 + pulse * 63), 56);
            marks.ring(floor.add(0, .006, 0), X, Z, 1.91, .047, ICE,
                    203, 48);
            if (stage == 3) {
                marks.ring(floor.add(0, .014, 0), X, Z,
                        2.24 + pulse * .17, .083, ICE,
                        218, 44);
            }
        }
        // A dodge cue stays drawn until its end tick, then is ignored even if still set.
        ForthcomingCue dodge = oracle.oracleDodge();
        if (dodge != null && gameTime <= dodge.endsAt()) {
            Vec3 position = oracle.getPosition(partialTicks);
            drawDodge(new Marks(pose.last(), buffers.getBuffer(REFLECTION)),
                    dodge, position, gameTime);
        }
    }

    /**
     * Builds a local frame from three model anchors (chest, a point above, a point to the side) so
     * the emblem follows the animated torso; the pose still includes render's doubling.
     */
    private static void drawSeal(PoseStack.Pose pose, MultiBufferSource buffers,
            OracleModel.Frame frame, ForthcomingSeals.Seal seal, float age) {
        Vec3 chest = frame.anchor(0);
        Vec3 up = frame.anchor(1).subtract(chest).normalize();
        Vec3 side = frame.anchor(2).subtract(chest).normalize();
        // forward is perpendicular to the chest plane; each layer is pushed a little further out
        // (0.016, 0.020, 0.034) so later layers stack in front.
        Vec3 forward = side.cross(up).normalize();
        Vec3 center = chest.add(forward.scale(.085));
        Marks ink = new Marks(pose, buffers.getBuffer(REFLECTION));
        double pulse = .5 + .5 * Math.sin(age * 10f);
        // A dark backing disk slightly smaller than the outer pulsing ring.
        ink.disk(center, side, up, .61, 0x0B1539, 221, 40);
        ink.ring(center.add(forward.scale(.016)), side, up, .57, .038, CYAN,
                (int) (193 + pulse * 56), 36);
        ink.ring(center.add(forward.scale(.020)), side, up,
                .62 + pulse * .052, .052, BLUE,
                (int) (98 + pulse * 79), 36);
        Vec3 face = center.add(forward.scale(.034));
        // Half-extents of the icon, so the sprite is 0.86 across before the doubling.
        Vec3 right = side.scale(.43);
        Vec3 top = up.scale(.43);
        VertexConsumer sprite = buffers.getBuffer(
                RenderType.entityTranslucentEmissive(seal.icon()));
        // Corners run top-left, bottom-left, bottom-right, top-right; the UV expression maps them
        // to (0,0), (0,1), (1,1), (1,0), so the texture's top edge lands at the top.
        Vec3[] corners = {
                face.subtract(right).add(top),
                face.subtract(right).subtract(top),
                face.add(right).subtract(top),
                face.add(right).add(top)
        };
        for (int index = 0; index < corners.length; index++) {
            Vec3 corner = corners[index];
            sprite.addVertex(pose, (float) corner.x, (float) corner.y, (float) corner.z)
                    .setColor(255, 255, 255, 247)
                    .setUv(index >= 2 ? 1 : 0, index == 1 || index == 2 ? 1 : 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, (float) forward.x,
                            (float) forward.y, (float) forward.z);
        }
    }

    /**
     * Called during a level render stage with world-space points; translating by the negated
     * camera makes them camera-relative. endBatch flushes REFLECTION at once so the forecast is
     * drawn within this stage.
     */
    static void drawGroundForecast(RenderLevelStageEvent event, ForthcomingArena room,
            ForthcomingCue cue, GridBoss oracle, double now) {
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers
                = Minecraft.getInstance().renderBuffers().bufferSource();
        pose.pushPose();
        try {
            pose.translate(-camera.x, -camera.y, -camera.z);
            drawMirror(new Marks(pose.last(), buffers.getBuffer(REFLECTION)),
                    cue, room, oracle, now);
            buffers.endBatch(REFLECTION);
        } finally {
            pose.popPose();
        }
    }

    /**
     * A cue becomes live once its strike tick is reached; attacks without a case draw nothing.
     */
    private static void drawMirror(Marks ink, ForthcomingCue cue, ForthcomingArena room,
            GridBoss oracle, double now) {
        boolean live = now >= cue.strikeAt();
        switch (cue.attack()) {
            case BLACK_HOLE -> {
                // Pulse ranges from 0.3 to 1.0, driven by tick time.
                double pulse = .65 + .35 * Math.sin(now * .44);
                for (Vec3 mouth : cue.points()) {
                    Vec3 raised = mouth.add(0, .052, 0);
                    ink.ring(raised, X, Z, 7.0, .120, BLUE,
                            214, 64);
                    ink.ring(raised.add(0, .012, 0), X, Z, 6.83, .047, ICE,
                            (int) (175 + pulse * 65), 64);
                }
            }
            case THREAD -> drawThreads(ink, cue, oracle, now, live);
            case RAIN -> drawRain(ink, cue, room, now, live);
            default -> {
            }
        }
    }

    /**
     * Draws a sweep of streaks from the cue's first point to its last, with progress going from 0
     * to 1 over the cue's shown-to-end span.
     */
    private static void drawDodge(Marks ink, ForthcomingCue cue, Vec3 oracle, double now) {
        double progress = Math.clamp((now - cue.shownAt())
                / (cue.endsAt() - cue.shownAt()), 0, 1);
        Vec3 a = cue.points().getFirst().subtract(oracle);
        Vec3 b = cue.points().getLast().subtract(oracle);
        // Horizontal perpendicular of a→b, found by rotating the direction 90° in the XZ plane.
        Vec3 across = new Vec3(b.z - a.z, 0, a.x - b.x).normalize();
        // Ease-out: progress 0.5 puts the head at 0.75 of the path. The tail trails 0.79 behind,
        // clamped at the start, and alpha drops from 209 to 54.
        double leader = 1 - (1 - progress) * (1 - progress);
        int alpha = (int) (209 * (1 - progress * .74));
        // Nine streaks spaced 0.64 apart sideways; height peaks at 6.92 for the middle streak and
        // falls to about 2.67 at the outer ones, giving a chevron profile.
        for (int i = 0; i < 9; i++) {
            double offset = (i - 4) * .64;
            Vec3 height = across.scale(offset).add(0, 1.02
                    + (1 - Math.abs(i - 4) * .18) * 5.9, 0);
            Vec3 head = a.lerp(b, leader).add(height);
            Vec3 tail = a.lerp(b, Math.max(0, leader - .79)).add(height);
            // A wide half-alpha band under a thin bright core, with the core colour alternating by
            // streak.
            ink.band(tail, head, UP, .130, BLUE, alpha / 2);
            ink.band(tail, head, UP, .044, i % 2 == 0 ? ICE : CYAN, alpha);
        }
    }

    /**
     * Cue points are taken in start/end pairs, and an odd trailing point is ignored; along sets
     * each thread's width direction.
     */
    private static void drawThreads(Marks ink, ForthcomingCue cue,
            GridBoss oracle, double now, boolean live) {
        Vec3 source = oracle.position().add(0, 5.9, 0);
        Vec3 along = cue.axis() == 0 ? Z : X;
        double elapsed = Math.max(0, now - cue.strikeAt());
        // Before the strike, the main band brightens from alpha 84 to 142 over 40 ticks after the
        // cue is shown.
        double grow = Math.clamp((now - cue.shownAt()) / 40.0, 0, 1);
        for (int i = 0; i + 1 < cue.points().size(); i += 2) {
            Vec3 start = cue.points().get(i);
            Vec3 end = cue.points().get(i + 1);
            Vec3 a = start.add(0, .071, 0);
            Vec3 b = end.add(0, .071, 0);
            ink.band(a, b, along, .740, BLUE,
                    live ? 181 : (int) (84 + grow * 58));
            // Two thin edge lines sit 0.67 either side of the thread's centre line.
            for (double side : new double[]{-1, 1}) {
                Vec3 shade = along.scale(side * .6699999999999999).add(0, .011, 0);
                ink.band(a.add(shade), b.add(shade), along, .059, ICE,
                        live ? 250 : 184);
            }
            if (live) {
                // bloom reaches 1 at 13 ticks after the strike; fade is squared, so at 6.5 ticks
                // bloom is 0.5, fade 0.25 and the flash alpha 55.
                double bloom = Math.min(1, elapsed / 13.0);
                double fade = Math.pow(1 - bloom, 2);
                ink.band(a.add(0, .025, 0), b.add(0, .025, 0), along,
                        .740, ICE, (int) (221 * fade));
                for (int side : new int[]{-1, 1}) {
                    // Shock lines travel outward from 0.31 to 2.43 as bloom goes to 1, fading as
                    // they go.
                    Vec3 push = along.scale(side * (.31 + bloom * 2.12)).add(0, .06, 0);
                    ink.band(a.add(push), b.add(push), along, .180, BLUE,
                            (int) (172 * (1 - bloom)));
                    ink.band(a.add(push).add(0, .013, 0),
                            b.add(push).add(0, .013, 0), along, .047, CYAN,
                            (int) (240 * (1 - bloom)));
                }
                // An 18-segment arc runs from above the entity to above the thread's midpoint.
                // Start points are spread by pair index, so pairs 0–3 leave at −0.465 to 0.465.
                // The arch height and sideways wiggle are both zero at the ends.
                Vec3 knot = start.lerp(end, .5).add(0, .48, 0);
                Vec3 depart = source.add(along.scale(((i / 2) - 1.5) * .31));
                Vec3 last = depart;
                for (int j = 1; j <= 18; j++) {
                    double u = j / 18.0;
                    Vec3 next = depart.lerp(knot, u).add(0,
                            Math.sin(u * Math.PI) * 1.6, 0);
                    next = next.add(along.scale(Math.sin(u * 14 - now * .43 + i)
                            * .27 * Math.sin(u * Math.PI)));
                    ink.band(last, next, along, .130, CYAN,
                            (int) (202 * (1 - bloom * .6)));
                    ink.band(last, next, along, .029, ICE,
                            (int) (244 * (1 - bloom * .5)));
                    last = next;
                }
                // Three lifted lines stepped sideways and upward along the thread, fading with
                // bloom.
                for (int j = 0; j < 3; j++) {
                    Vec3 lift = along.scale((j - 1) * .41).add(0, .12 + j * .22, 0);
                    ink.band(start.add(lift), end.add(lift), UP, .065,
                            j == 1 ? ICE : CYAN, (int) (230 * (1 - bloom * .8)));
                }
            }
        }
    }

    /**
     * Covers a 33×33 grid at 2.12 spacing around the floor centre, with each point jittered by a
     * 10-bit hash. Cells more than 34 blocks away horizontally, or more than 6 behind the camera
     * along the look vector's horizontal part, are skipped. Beyond 18 blocks only cells with even
     * x and z remain, and sheltered points are skipped.
     */
    private static void drawRain(Marks ink, ForthcomingCue cue, ForthcomingArena room,
            double now, boolean live) {
        Vec3 center = room.floorCenter();
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vector3f forward = camera.getLookVector();
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                // Masking with 1023 keeps hash in 0..1023 even for negative products; the jitter
                // then spans ±0.528 in x and ±0.455 in z.
                int hash = (x * 67867967 ^ z * 11475047) & 1023;
                Vec3 point = center.add(x * 2.12 + (hash % 17 - 8) * .066,
                        .065, z * 2.12 + (hash % 11 - 5) * .091);
                double dx = point.x - eye.x;
                double dz = point.z - eye.z;
                double distance = dx * dx + dz * dz;
                if (distance > 1156 || dx * forward.x() + dz * forward.z() < -6) {
                    continue;
                }
                boolean nearBand = distance <= 324;
                if (!nearBand && (((x | z) & 1) != 0)) {
                    continue;
                }
                if (ForthcomingFight.sheltered(cue, point)) {
                    continue;
                }
                // Each cell's cycle is offset by its hash and repeats roughly every 10.9 ticks.
                double phase = (now * .092 + hash / 1024.0) % 1;
                // Ripple rings appear only on even-even cells, and they appear before the strike
                // as well.
                if ((x & 1) == 0 && (z & 1) == 0) {
                    ink.ring(point, X, Z, .18 + phase * .83, .053, CYAN,
                            (int) ((1 - phase) * 181), 12);
                }
                if (!live) {
                    continue;
                }
                int strands = nearBand ? 3 : 1;
                for (int strand = 0; strand < strands; strand++) {
                    // Near cells get three strands staggered by thirds of the cycle. Each falls
                    // from 24 blocks to the floor, drifting slightly in x and −z, while alpha
                    // rises from 128 to 224.
                    double strandPhase = (phase + strand / 3.0) % 1;
                    double rise = (1 - strandPhase) * 24;
                    Vec3 head = point.add(rise * .029, rise, -rise * .016);
                    Vec3 tail = head.add(-.034, -1.17, .020);
                    int alpha = (int) (224 - Math.min(115, rise * 4));
                    ink.band(head, tail, X, .049, 0x465481, alpha);
                    if (nearBand) {
                        ink.band(head, tail, Z, .044, 0x273864, alpha);
                        ink.band(head, tail, X, .022, INK, 235);
                    }
                }
            }
        }
        // Safe spots are ringed after the rain so the rings are added last.
        for (Vec3 safe : cue.points()) {
            ink.ring(safe.add(0, .075, 0), X, Z, 3.1, .105, CYAN, 204, 48);
            ink.ring(safe.add(0, .086, 0), X, Z, 2.9, .043, ICE, 160, 48);
        }
    }

    /**
     * Emits only position and colour, so the consumer must use the POSITION_COLOR format, as
     * REFLECTION does.
     */
    private record Marks(PoseStack.Pose pose, VertexConsumer consumer) {
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
            for (Vec3 point : new Vec3[]{a, b, c, d}) {
                consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                        .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha);
            }
        }

        /**
         * width is a half-width: the edges sit at ±width·along, so a unit along gives a band
         * 2·width wide.
         */
        void band(Vec3 from, Vec3 to, Vec3 along, double width, int color, int alpha) {
            Vec3 side = along.scale(width);
            quad(from.subtract(side), from.add(side), to.add(side), to.subtract(side), color, alpha);
        }

        /**
         * Quads lie between radius−width and radius+width; u and v must be orthonormal for a true
         * circle.
         */
        void ring(Vec3 center, Vec3 u, Vec3 v, double radius, double width,
                int color, int alpha, int segments) {
            for (int i = 0; i < segments; i++) {
                Vec3 a = radial(u, v, i * Math.PI * 2 / segments);
                Vec3 b = radial(u, v, (i + 1) * Math.PI * 2 / segments);
                quad(center.add(a.scale(radius - width)), center.add(a.scale(radius + width)),
                        center.add(b.scale(radius + width)), center.add(b.scale(radius - width)),
                        color, alpha);
            }
        }

        /**
         * A fan of degenerate quads, with the centre repeated as the fourth vertex so each quad
         * draws as a triangle.
         */
        void disk(Vec3 center, Vec3 u, Vec3 v, double radius, int color, int alpha, int segments) {
            for (int i = 0; i < segments; i++) {
                quad(center, center.add(radial(u, v, i * Math.PI * 2 / segments).scale(radius)),
                        center.add(radial(u, v, (i + 1) * Math.PI * 2 / segments).scale(radius)),
                        center, color, alpha);
            }
        }

        Vec3 radial(Vec3 u, Vec3 v, double angle) {
            return u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
        }
    }
}
