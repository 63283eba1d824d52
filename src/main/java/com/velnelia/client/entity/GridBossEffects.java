/*
 * Draws the translucent warning geometry for a grid boss. Each frame it draws the arena's own
 * state (the stasis dial and cables or that arena's death animation, or the eye arena's rings and
 * death burst), then a telegraph for every cue whose show window covers the current time. All
 * times are game ticks plus the partial tick. A cue's shownAt, strikesAt and expiresAt values give
 * a 0..1 charge before the strike and a linear fade after it. Flat shapes go through the small
 * Mesh helper into one quad buffer. Dials use TimePhaseRendering's buffer, and forecast
 * afterimages reuse the player renderer with a pose cached per boss in FORECAST_POSES.
 */
package com.velnelia.client.entity;

import com.velnelia.client.VanillaPhase;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridBossCue;
import com.velnelia.entity.GridBossCue.Shape;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.PrimevalArena;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/// Warning geometry for the grid bosses. Every mesh samples a plain white texture so it can be
/// drawn through a textured, translucent render type.
final class GridBossEffects {
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("velnelia", "textures/stasis_white.png");
    /**
     * Quads with colour writes only, so depth is never written and overlapping warnings blend over
     * each other. Culling is off, so every quad shows from both sides whatever its winding.
     */
    private static final RenderType MARK = RenderType.create(
            "velnelia_boss_warning",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                    .setTextureState(new RenderStateShard.TextureStateShard(WHITE, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));
    /**
     * Unit axes used as the two in-plane axes for horizontal arcs, and as the horizontal edge
     * direction on walls.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Z = new Vec3(0, 0, 1);

    /// Pose of the forecast subject, captured once per cue so it stays fixed for the cue's whole
    /// interval. Weak keys release entries with the boss entity.
    private record ForecastPose(long shownAt, int subjectId, FrozenPose pose, float yaw) {}

    /**
     * Holds at most one snapshot per boss. It is replaced only when a cue with a different shownAt
     * or subject is forecast.
     */
    private static final Map<GridBoss, ForecastPose> FORECAST_POSES = new WeakHashMap<>();

    private GridBossEffects() {}

    /**
     * The caller's pose is relative to origin, so translating by -origin lets every helper below
     * take absolute world positions.
     */
    static void render(GridBoss boss, PoseStack pose, MultiBufferSource buffers, Vec3 origin, float partial) {
        pose.pushPose();
        try {
            pose.translate(-origin.x, -origin.y, -origin.z);
            double now = boss.level().getGameTime() + (double) partial;
            if (boss.arena() == GridBossArenas.Arena.STASIS) {
                if (boss.isAlive()) {
                    var mesh = new Mesh(buffers.getBuffer(MARK), pose.last());
                    // While vulnerable, the tint steps through three colours every 8 ticks. For
                    // example, now = 20 gives (int)2.5 % 3 = 2, so the default colour is used.
                    int tint = boss.vulnerable() ? switch ((int) (now / 8) % 3) {
                        case 0 -> 0xffffff;
                        case 1 -> 0xffd878;
                        default -> 0x5fcfff;
                    } : boss.primevalColor();
                    Vec3 dial = PrimevalArena.maskAt(origin);
                    // The dial takes the mask's x and y but keeps the boss's own z.
                    dial = new Vec3(dial.x, dial.y, origin.z);
                    // A 1.6π arc of outer radius 6.78 rotating 0.045 rad per tick, drawn more
                    // opaque while vulnerable.
                    mesh.arc(dial, X, Z, now * 0.045, 6.78, 0.13, Math.PI * 1.6, tint,
                            boss.vulnerable() ? 250 : 210);
                    if (boss.primevalClimbing() || boss.vulnerable()) {
                        for (var face : PrimevalArena.MASK_FACES) {
                            // Cables sit 0.4 outward from each mask face. Their arc plane uses the
                            // horizontal axis lying in that face plus world up.
                            Vec3 cable = PrimevalArena.maskAt(origin, face).relative(face, 0.4);
                            Vec3 along = face.getAxis() == Direction.Axis.X ? Z : X;
                            mesh.arc(cable, along, new Vec3(0, 1, 0), -now * 0.12, 2.22, 0.052,
                                    Math.PI * 1.65, tint, 198);
                        }
                    }
                } else {
                    // Once the boss is dead, deathTime plus the partial tick drives the death
                    // animation's age.
                    drawPrimevalDeath(pose.last(), buffers, origin, boss.primevalRoom().floorTop(),
                            boss.deathTime + partial);
                }
            }
            if (boss.arena() == GridBossArenas.Arena.EYE) renderEyeState(boss, origin, partial, now, pose, buffers);
            if (boss.isAlive()) {
                for (var cue : boss.clientCues()) {
                    // Beam cues are skipped here; they go through renderBeam.
                    if (cue.shape() == Shape.BEAM) continue;
                    // Upper bound is exclusive, so a cue is hidden on the tick it expires.
                    if (now < cue.shownAt() || now >= cue.expiresAt()) continue;
                    renderCue(boss, cue, boss.eyeWall(), now, pose, buffers);
                }
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * The beam runs from source toward -Z for length blocks. Before strikesAt it is a thin tube
     * that thickens with charge; after that it is a wide tube with a narrow shoulder and a bright
     * core, fading over its last 5 ticks.
     */
    static void renderBeam(GridBossCue cue, Vec3 source, double length, double now, PoseStack.Pose pose,
                           MultiBufferSource buffers) {
        // Very short beams and cues outside their window draw nothing.
        if (length < 0.05 || now < cue.shownAt() || now >= cue.expiresAt()) return;
        Vec3 end = source.add(0, 0, -length);
        boolean firing = now >= cue.strikesAt();
        // Example: shownAt 100, strikesAt 140, now 120 gives charge 0.5.
        double charge = Math.clamp((now - cue.shownAt()) / (cue.strikesAt() - cue.shownAt()), 0.0, 1.0);
        // Reaches 0 at expiry. Two ticks before expiry it is 0.4.
        double fade = Math.clamp((cue.expiresAt() - now) / 5.0, 0.0, 1.0);
        int tint = cue.followUp() ? 0x55beff : 0xff9f52;
        // While firing, alpha pulses between 74 and 114 scaled by fade; while charging it holds at
        // 110.
        int warning = firing ? (int) ((94 + 20 * Math.sin(now * 0.8)) * fade) : 110;
        double width = firing ? cue.width() * 0.78 : 0.045 + 0.045 * charge;
        var mesh = new Mesh(buffers.getBuffer(MARK), pose);
        if (firing) {
            // The shoulder sits at min(0.22, 0.7 / length) of the beam. A 10-block beam narrows
            // over its first 0.7 blocks, a 2-block beam over 0.44 blocks.
            Vec3 shoulder = source.lerp(end, Math.min(0.22, 0.7 / length));
            mesh.beamTube(source, shoulder, width * 0.17, width, tint, warning);
            mesh.beamTube(shoulder, end, width, width * 0.75, tint, warning);
            // The thin core is drawn last, on top of the coloured tubes.
            mesh.beamTube(source, end, width * 0.13, width * 0.25, 0xf2fbff, (int) (225 * fade));
        } else {
            mesh.beamTube(source, end, width * 0.4, width, tint, warning);
        }
        // The rings grow with charge, then shrink toward 0.72 as the beam fades.
        double swell = firing ? 0.72 + 0.28 * fade : 0.36 + 0.64 * charge;
        for (int ring = 0; ring < 3; ring++) {
            // Three rings step back along -Z from the source, each wider and fainter than the one
            // before.
            Vec3 center = source.add(0, 0, -0.16 - ring * 0.22);
            mesh.arc(center, X, new Vec3(0, 1, 0), now * 0.19 + ring, (0.45 + ring * 0.065) * swell, 0.055,
                    Math.PI * 1.75, tint, (int) ((235 - ring * 45) * swell));
        }
        EyeBeamFlares.render(pose, buffers, source, end, tint, firing, swell);
    }

    private static void renderEyeState(GridBoss boss, Vec3 origin, float partial, double now,
                                       PoseStack pose, MultiBufferSource buffers) {
        // Nothing is drawn while the boss is alive in phase one.
        if (boss.isAlive() && !boss.eyePhaseTwo()) return;
        var mesh = new Mesh(buffers.getBuffer(MARK), pose.last());
        Vec3 center = origin.add(0, boss.getBbHeight() / 2.0, 0);
        Vec3 tilt = new Vec3(0, 0.52, 0.85);
        if (boss.isAlive()) {
            double turn = now * 0.055;
            // Two counter-rotating arcs above and below the centre, their planes tilted in
            // opposite directions.
            mesh.arc(center.add(0, -0.76, 0), X, tilt, turn, 3.37, 0.10, Math.PI * 1.55, 0xffb84f, 215);
            mesh.arc(center.add(0, 0.76, 0), X, tilt.multiply(1, -1, 1), -turn, 3.55, 0.075,
                    Math.PI * 1.55, 0x65dcff, 198);
            return;
        }
        double age = boss.deathTime + partial;
        // Shrinking starts 6 ticks into death and finishes at 42. At age 24 shrink is 0.5, radius
        // is 3.28 × 0.61 ≈ 2.0 and fade is 127.
        double shrink = Math.clamp((age - 6.0) / 36.0, 0.0, 1.0);
        double radius = 3.28 * (1.0 - shrink * 0.78);
        int fade = (int) ((1.0 - shrink) * 255);
        for (int ring = 0; ring < 3; ring++) {
            double lean = ring * Math.PI / 3.0;
            // Three rings leaning 0, 60 and 120 degrees from horizontal, spinning as age grows.
            mesh.arc(center, X, new Vec3(0, Math.sin(lean), Math.cos(lean)), ring * 2 + age * 0.3,
                    radius, 0.13, Math.PI * 1.54, ring == 1 ? 0x70e8ff : 0xffd57b, fade);
        }
        // The burst grows from age 29 to age 47.
        double burst = Math.clamp((age - 29.0) / 18.0, 0.0, 1.0);
        // Written as a negated comparison so a NaN burst also returns.
        if (!(burst > 0)) return;
        // The square root makes the rings expand fast at first and then slow down.
        double growth = Math.sqrt(burst);
        mesh.arc(center, X, Z, age * 0.12, 0.5 + growth * 6.0, 0.13, Math.PI * 2, 0xc5f8ff,
                (int) (255 * (1.0 - burst)));
        mesh.arc(center, X, tilt, age * 0.16, 0.5 + growth * 5.0, 0.10, Math.PI * 2, 0xffbc64,
                (int) (240 * (1.0 - burst)));
        EyeBeamFlares.deathBurst(pose.last(), buffers, center, burst);
    }

    private static void drawPrimevalDeath(PoseStack.Pose pose, MultiBufferSource buffers,
                                          Vec3 maskCenter, double floorTop, double age) {
        var mesh = new Mesh(buffers.getBuffer(MARK), pose);
        // Branches grow from a point 7.9 above the mask centre.
        Vec3 origin = maskCenter.add(0, 7.9, 0);
        if (age < 38.0) {
            // Example: age 15.5 gives branch 0.5 and 4 segments per fork. Nine segments are
            // reached at age 31, and the branches vanish at 38.
            double branch = Math.clamp(age / 31.0, 0.0, 1.0);
            int steps = (int) (9 * branch);
            // One root 4.3 out on each of the four horizontal sides.
            for (var side : Direction.Plane.HORIZONTAL) {
                Vec3 along = side.getAxis() == Direction.Axis.X ? Z : X;
                Vec3 root = origin.relative(side, 4.3);
                for (int fork = 0; fork < 3; fork++) {
                    // Three forks per side, spread along the side's axis and staggered in height.
                    Vec3 previous = root.add(along.scale((fork - 1) * 0.65)).add(0, 0.4 - fork * 0.3, 0);
                    for (int step = 0; step < steps; step++) {
                        // Sway depends only on step, fork and side, so the shape stays the same
                        // every frame and only its length grows.
                        double sway = Math.sin(step * 2.0 + fork + side.get3DDataValue()) * 0.3 + (fork - 1) * 0.17;
                        // Even forks climb 0.36 per segment and the middle fork drops 0.36.
                        Vec3 jag = previous.add(along.scale(sway)).add(0, (fork % 2 == 0 ? 1 : -1) * 0.36, 0);
                        mesh.band(previous, jag, along, 0.065, 0xffb739, 165);
                        mesh.band(previous, jag, along, 0.022, 0xfff5db, 235);
                        // A short twig on every other segment.
                        if (step % 2 == 0) {
                            mesh.band(jag, jag.add(along.scale(sway * 2.8)).add(0, 0.24, 0), along,
                                    0.035, 0xffdb8c, 213);
                        }
                        previous = jag;
                    }
                }
            }
        } else {
            double propagation = age - 38.0;
            // The floor ring grows 0.54 per tick from radius 2 and reaches its cap of 19 about
            // 31.5 ticks after age 38.
            double radius = Math.min(19.0, 2.0 + propagation * 0.54);
            // Fully opaque until age 73, then fades to 0 at age 92.
            int fade = (int) (226 * Math.clamp((92.0 - age) / 19.0, 0.0, 1.0));
            // Raised 0.045 above floorTop so it does not sit in the floor plane.
            mesh.ring(new Vec3(maskCenter.x, floorTop + 0.045, maskCenter.z), radius, 0.17,
                    0xffc63e, fade, 48);
            EyeBeamFlares.deathBurst(pose, buffers, origin, Math.clamp(propagation / 27.0, 0.0, 1.0));
        }
    }

    private static void renderCue(GridBoss boss, GridBossCue cue, double wall, double now,
                                  PoseStack pose, MultiBufferSource buffers) {
        // Same charge formula as renderBeam: 0 at shownAt, 1 at strikesAt and after.
        double charge = Math.clamp((now - cue.shownAt()) / (cue.strikesAt() - cue.shownAt()), 0.0, 1.0);
        if (cue.shape() == Shape.FORECAST) {
            renderForecast(boss, cue, charge, pose, buffers);
            return;
        } else if (cue.shape() == Shape.ANVIL || cue.shape() == Shape.LIGHTNING || cue.shape() == Shape.VOLLEY) {
            var mesh = new Mesh(buffers.getBuffer(MARK), pose.last());
            int dark = cue.shape() == Shape.ANVIL ? 0xffb746
                    : cue.shape() == Shape.LIGHTNING ? 0x48c6ff : 0xffffff;
            int light = cue.shape() == Shape.ANVIL ? 0xfff1b9
                    : cue.shape() == Shape.LIGHTNING ? 0xcffaff : 0xffffff;
            // The outer ring marks the full radius. The inner ring closes to 45% of it as charge
            // reaches 1.
            mesh.ring(cue.start(), cue.width(), 0.10, dark, 245, 40);
            mesh.ring(cue.start(), cue.width() * (1.0 - charge * 0.55), 0.075, light, 210, 40);
            if (cue.shape() != Shape.ANVIL) {
                mesh.ring(cue.start(), cue.width() - 0.22, 0.047, light, 135, 40);
                // A countdown arc that sweeps from nothing to a full circle as charge goes 0 to 1.
                mesh.arc(cue.start(), X, Z, -now * 0.10, cue.width() + 0.12, 0.15,
                        Math.PI * 2 * charge, dark, 250);
                // The dial is drawn only while the shader reports itself active.
                if (cue.shape() == Shape.LIGHTNING && TimePhaseRendering.stasisDialShaderActive()) {
                    renderDial(pose.last(), buffers, cue.start().add(0, 0.012, 0), X, Z,
                            cue.width(), charge, false, true);
                }
            }
            return;
        }
        boolean struck = now >= cue.strikesAt();
        // After the strike, alpha falls linearly to 0 at expiry. With strikesAt 140 and expiresAt
        // 150, now 145 gives 0.5.
        double alpha = struck ? (cue.expiresAt() - now) / (cue.expiresAt() - cue.strikesAt()) : 1.0;
        int color = switch (cue.shape()) {
            case FACE, CHAIN, BEAM -> cue.followUp() ? 0x55beff : 0xff9f52;
            case SWEEP -> cue.followUp() ? 0xfff0bd : 0xffa63e;
            case DASH -> 0x3db7ff;
            case FIELD -> 0xf4af4b;
            case ECHO -> 0xa5beff;
            // Forecast, anvil, lightning and volley cues have already returned above.
            default -> throw new IllegalStateException("Unexpected arena warning " + cue.shape());
        };
        // At charge 0.5 before the strike, faint is 61 and bright is 199. After the strike both
        // scale down with alpha.
        int faint = (int) ((struck ? 130 : 30 + 62 * charge) * alpha),
                bright = (int) ((struck ? 255 : 152 + 95 * charge) * alpha);
        var mesh = new Mesh(buffers.getBuffer(MARK), pose.last());
        if (cue.shape() == Shape.FACE) {
            Vec3 normal = Vec3.atLowerCornerOf(cue.face().getNormal());
            Vec3 horizontal = cue.face().getAxis() == Direction.Axis.X ? Z : X;
            // The cross product gives the wall's other in-plane axis, perpendicular to both the
            // normal and horizontal.
            Vec3 vertical = normal.cross(horizontal);
            // Half-size of the wall square, kept 0.04 inside wall.
            double extent = wall - 0.04;
            Vec3 a = cue.start().add(horizontal.scale(-extent)).add(vertical.scale(-extent));
            Vec3 b = cue.start().add(horizontal.scale(extent)).add(vertical.scale(-extent));
            Vec3 c = cue.start().add(horizontal.scale(extent)).add(vertical.scale(extent));
            Vec3 d = cue.start().add(horizontal.scale(-extent)).add(vertical.scale(extent));
            // The wall is filled faintly inside an outline of four bright bands.
            mesh.quad(a, b, c, d, color, faint);
            mesh.band(a, b, vertical, 0.14, color, bright);
            mesh.band(b, c, horizontal, 0.14, color, bright);
            mesh.band(c, d, vertical, 0.14, color, bright);
            mesh.band(d, a, horizontal, 0.14, color, bright);
            // A bar sweeps from -extent to +extent along vertical as charge goes from 0 to 1.
            double sweep = -extent + 2 * extent * charge;
            Vec3 bar = cue.start().add(vertical.scale(sweep));
            // getNearest turns the horizontal axis vector into a Direction so relative() can span
            // the full width.
            mesh.band(bar.relative(Direction.getNearest(horizontal.x, horizontal.y, horizontal.z), -extent),
                    bar.relative(Direction.getNearest(horizontal.x, horizontal.y, horizontal.z), extent),
                    vertical, 0.10, color, bright);
            if (TimePhaseRendering.stasisDialShaderActive()) {
                // The dial fills with charge, then after the strike it tracks the fade instead.
                double dial = struck ? 1.0 - alpha : charge;
                // Pulled 0.015 against the face normal so it does not lie in the filled quad's
                // plane.
                renderDial(pose.last(), buffers, cue.start().subtract(normal.scale(0.015)),
                        horizontal, vertical, (float) (wall - 0.6), dial, struck, cue.followUp());
            }
            return;
        }
        if (cue.shape() == Shape.FIELD) {
            mesh.disk(cue.start(), cue.width(), color, (int) (faint * 0.55));
            mesh.ring(cue.start(), cue.width(), 0.14, color, bright, 32);
            if (TimePhaseRendering.stasisDialShaderActive()) {
                renderDial(pose.last(), buffers, cue.start().add(0, 0.012, 0), X, Z,
                        cue.width(), charge, struck, false);
            } else {
                // Ring samples are a fraction of point()'s fixed 32 per circle, so this draws a
                // partial ring that shrinks as charge grows, with at least one segment.
                mesh.ring(cue.start(), cue.width() * 0.78, 0.08, color, bright,
                        Math.max(1, (int) (32 * (1.0 - charge))));
            }
            return;
        }
        Vec3 along = cue.end().subtract(cue.start());
        // A near-zero span would give a zero cross product, so such cues are skipped.
        if (along.lengthSqr() < 1e-3) return;
        Vec3 normal = Vec3.atLowerCornerOf(cue.face().getNormal());
        // Side is perpendicular to both the face normal and the travel direction.
        Vec3 side = normal.cross(along).normalize();
        double width = cue.width();
        mesh.band(cue.start(), cue.end(), side, width, color, faint);
        // Chain cues get no round end caps.
        if (cue.shape() != Shape.CHAIN) {
            mesh.disk(cue.start(), width, color, faint);
            mesh.disk(cue.end(), width, color, faint);
        }
        for (int edge : new int[]{-1, 1}) {
            Vec3 push = side.scale(width * edge);
            if (cue.shape() == Shape.ECHO) {
                // Echo edges are dashed: 0.68-long pieces every 1.25 blocks. A 3-block span gets
                // pieces at 0, 1.25 and 2.5, the last cut to 0.5.
                for (double segment = 0; segment < along.length(); segment += 1.25) {
                    Vec3 a = cue.start().add(along.normalize().scale(segment)).add(push);
                    double length = Math.min(0.68, along.length() - segment);
                    mesh.band(a, a.add(along.normalize().scale(length)), side, 0.06, color, bright);
                }
            } else {
                mesh.band(cue.start().add(push), cue.end().add(push), side, 0.06, color, bright);
            }
        }
        // Dash and sweep cues mark their end point with a ring, plus a shrinking countdown ring
        // until the strike.
        if (cue.shape() == Shape.DASH || cue.shape() == Shape.SWEEP) {
            mesh.ring(cue.end(), 0.47, 0.085, color, bright, 32);
            if (!struck) {
                mesh.ring(cue.end(), 0.72, 0.065, color, bright, Math.max(1, (int) (32 * (1.0 - charge))));
            }
        }
    }

    /// Three fading afterimages of the subject's frozen pose, dropping and tilting over the cue's
    /// charge. The figure itself is drawn by the ordinary player renderer.
    private static void renderForecast(GridBoss boss, GridBossCue cue, double charge,
                                       PoseStack pose, MultiBufferSource buffers) {
        // A forecast needs its subject loaded on the client as a player; otherwise nothing is
        // drawn.
        if (!(boss.level().getEntity(cue.subjectId()) instanceof AbstractClientPlayer player)) return;
        var snapshot = FORECAST_POSES.get(boss);
        // The pose is captured the first time a given cue is drawn. Later frames reuse it, so the
        // afterimage ignores the player's movement.
        if (snapshot == null || snapshot.shownAt() != cue.shownAt() || snapshot.subjectId() != cue.subjectId()) {
            snapshot = new ForecastPose(cue.shownAt(), cue.subjectId(), FrozenPose.of(player),
                    player.getYRot());
            FORECAST_POSES.put(boss, snapshot);
        }
        // The lambda below needs an effectively final copy because snapshot may have been
        // reassigned.
        var held = snapshot;
        var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        // The oldest, faintest echo is drawn first.
        for (int echo = 2; echo >= 0; echo--) {
            // Each older echo lags 0.12 of charge. Echo 2 appears only once charge passes 0.24.
            double phase = charge - echo * 0.12;
            if (phase < 0) continue;
            // Height eases from 1.8 down to -0.25 as phase goes 0 to 1.
            Vec3 offset = cue.start().add(0, 1.8 - 2.05 * phase * phase, 0);
            // Example: echo 1 at charge 0.5 gives 0.74 × 0.58 × 0.8 ≈ 0.34.
            float alpha = (float) (0.74 * Math.pow(0.58, echo) * (1.0 - charge * 0.4));
            var silhouette = VanillaPhase.echoSource(buffers, alpha);
            pose.pushPose();
            try {
                pose.translate(offset.x, offset.y, offset.z);
                // Tilt forward about the captured heading rather than the world X axis.
                pose.mulPose(Axis.YP.rotationDegrees(-held.yaw()));
                // The forward tilt grows from 8 to 30 degrees.
                pose.mulPose(Axis.XP.rotationDegrees((float) (8 + 22 * phase)));
                pose.mulPose(Axis.YP.rotationDegrees(held.yaw()));
                // The captured pose wraps the ordinary renderer call. That call draws into the
                // echo source at full brightness, facing the captured yaw.
                held.pose().render(player, 0, () -> VanillaPhase.withSource(silhouette, () ->
                        renderer.render(player, held.yaw(), 0, pose, silhouette, LightTexture.FULL_BRIGHT)));
            } finally {
                pose.popPose();
            }
        }
    }

    private static void renderDial(PoseStack.Pose pose, MultiBufferSource buffers, Vec3 centre, Vec3 u, Vec3 v,
                                   float radius, double progress, boolean struck, boolean checker) {
        // Uses the dial shader's render type instead of MARK.
        var vertices = buffers.getBuffer(TimePhaseRendering.stasisDial(WHITE));
        Vec3 normal = u.cross(v);
        // Corners 0 to 3 run (-1,-1), (1,-1), (1,1), (-1,1) around the square.
        for (int corner = 0; corner < 4; corner++) {
            int a = corner == 0 || corner == 3 ? -1 : 1;
            int b = corner < 2 ? -1 : 1;
            Vec3 position = centre.add(u.scale(a * radius)).add(v.scale(b * radius));
            // The colour channels carry the progress fraction, the struck flag and radius/16
            // rather than a visible colour. The UVs span -1..1 across the square.
            vertices.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                    // u is shifted by 4 for the cyan variant.
                    .setUv(checker ? a + 4 : a, b)
                    .setColor((int) (progress * 255), struck ? 255 : 0, (int) (radius / 16.0f * 255), 18)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        }
    }

    /**
     * Holds a consumer and a fixed pose. Every shape reduces to quads of four vertices with only
     * position, texture and colour, matching MARK's vertex format.
     */
    private record Mesh(VertexConsumer vertices, PoseStack.Pose pose) {
        void arc(Vec3 centre, Vec3 u, Vec3 v, double start, double radius, double width,
                 double length, int color, int alpha) {
            // 32 segments over the given angle, between radius minus width and radius, in the
            // plane spanned by u and v.
            int samples = 32;
            for (int i = 0; i < samples; i++) {
                double from = start + length * i / samples, to = start + length * (i + 1) / samples;
                Vec3 a = u.scale(Math.cos(from)).add(v.scale(Math.sin(from)));
                Vec3 b = u.scale(Math.cos(to)).add(v.scale(Math.sin(to)));
                quad(centre.add(a.scale(radius - width)), centre.add(a.scale(radius)),
                        centre.add(b.scale(radius)), centre.add(b.scale(radius - width)), color, alpha);
            }
        }

        /**
         * An eight-sided tube whose cross-sections lie in the XY plane, so it assumes a beam
         * running along Z. Its radius tapers from startRadius to endRadius.
         */
        void beamTube(Vec3 start, Vec3 end, double startRadius, double endRadius, int color, int alpha) {
            for (int side = 0; side < 8; side++) {
                double a = side * Math.PI / 4, b = (side + 1) * Math.PI / 4;
                Vec3 ra = new Vec3(Math.cos(a), Math.sin(a), 0), rb = new Vec3(Math.cos(b), Math.sin(b), 0);
                quad(start.add(ra.scale(startRadius)), end.add(ra.scale(endRadius)),
                        end.add(rb.scale(endRadius)), start.add(rb.scale(startRadius)), color, alpha);
            }
        }

        /**
         * Width is a half-width: the band spans 2 × width across side.
         */
        void band(Vec3 start, Vec3 end, Vec3 side, double width, int color, int alpha) {
            Vec3 push = side.scale(width);
            quad(start.subtract(push), end.subtract(push), end.add(push), start.add(push), color, alpha);
        }

        /**
         * Segments follow point()'s 32-per-circle spacing, so samples below 32 give a partial ring
         * and samples above 32 wrap past a full turn.
         */
        void ring(Vec3 centre, double radius, double width, int color, int alpha, int samples) {
            for (int i = 0; i < samples; i++) {
                quad(point(centre, radius - width, i), point(centre, radius, i),
                        point(centre, radius, i + 1), point(centre, radius - width, i + 1), color, alpha);
            }
        }

        void disk(Vec3 centre, double radius, int color, int alpha) {
            int samples = 32;
            for (int i = 0; i < samples; i++) {
                // Each segment is a quad with two vertices at the centre, so it draws as a
                // triangle.
                quad(centre, point(centre, radius, i), point(centre, radius, i + 1), centre, color, alpha);
            }
        }

        /**
         * Always in the horizontal XZ plane, one 32nd of a turn per sample.
         */
        private Vec3 point(Vec3 centre, double radius, int sample) {
            double angle = sample * 2 * Math.PI / 32;
            return centre.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
            vertex(a, color, alpha); vertex(b, color, alpha); vertex(c, color, alpha); vertex(d, color, alpha);
        }

        /**
         * Every vertex samples the texture's centre, so the colour comes only from the tint and
         * alpha. The shift-and-mask splits the 0xRRGGBB value into its channels.
         */
        private void vertex(Vec3 position, int color, int alpha) {
            vertices.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                    .setUv(0.5f, 0.5f).setColor(color >> 16, color >> 8 & 255, color & 255, alpha);
        }
    }
}
