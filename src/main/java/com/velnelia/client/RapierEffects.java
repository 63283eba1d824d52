/*
 * Draws short-lived glowing crescent trails for rapier strikes and the opening slit of spatial
 * cuts, and gives a lunge weight for thrust animation. Strike payloads enter through accept, which
 * stamps each one with the client world's game time and queues it. Later, render expires old
 * trails and draws the rest into the GLOW buffer after particles. Swings also record the
 * attacker's tick in THRUSTS, which lunge reads. Every entry point calls trackWorld first, so both
 * collections are dropped whenever the client level changes.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.entity.SpatialCutEntity;
import com.velnelia.network.RapierTrailPayload;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class RapierEffects {
	private static final int SWING_TICKS = 7;
	/**
	 * Used by Trail.duration for every kind other than SWING, so CUT and IMPACT trails both last
	 * this many ticks.
	 */
	private static final int CUT_TICKS = 8;
	private static final ResourceLocation BETTER_COMBAT_ATTACK =
		ResourceLocation.fromNamespaceAndPath("bettercombat", "c2s_request_attack");
	private static final int ARC_SEGMENTS = 18;
	/**
	 * Cyclic palette for crescentColor, with no alpha; vertex takes opacity from a separate
	 * argument.
	 */
	private static final int[] COLORS = {0x00ffffff, 0x003da9ff, 0x00ffce55};
	/**
	 * Trails in arrival order, oldest at the head; accept caps the queue at 160.
	 */
	private static final ArrayDeque<Trail> TRAILS = new ArrayDeque<>();
	/**
	 * Game tick of each entity's latest swing; weak keys let dropped entities be collected without
	 * explicit removal.
	 */
	private static final WeakHashMap<Entity, Long> THRUSTS = new WeakHashMap<>();
	private static ClientLevel world;
	private static ShaderInstance shader;

	/**
	 * Translucent, double-sided quads that write colour but not depth. The shader is looked up
	 * through shader() at draw time, so a failed load or an active shader pack falls back to the
	 * stock position-texture-colour shader.
	 */
	public static final RenderType GLOW = RenderType.create("velnelia_rapier_glow",
		DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1024, false, true,
		RenderType.CompositeState.builder()
			.setShaderState(new RenderStateShard.ShaderStateShard(RapierEffects::shader))
			.setTextureState(new RenderStateShard.TextureStateShard(
				ResourceLocation.fromNamespaceAndPath("velnelia", "textures/stasis_white.png"),
				false, false))
			.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
			.setCullState(RenderStateShard.NO_CULL)
			.setWriteMaskState(RenderStateShard.COLOR_WRITE)
			.createCompositeState(false));

	private RapierEffects() {
	}

	/**
	 * seed lies in [-1, 1] and offsets the colour phase, so trails from different attackers or
	 * ticks start at different hues.
	 */
	private record Trail(RapierTrailPayload strike, long start, float seed) {
		int duration() { return strike.kind() == RapierTrailPayload.Kind.SWING ? SWING_TICKS : CUT_TICKS; }
	}

	/**
	 * With no connection this returns false; otherwise it reports whether the server lists the
	 * attack request channel.
	 */
	public static boolean usesBetterCombat() {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		return connection != null && connection.hasChannel(BETTER_COMBAT_ATTACK);
	}

	public static void registerShaders(RegisterShadersEvent event) {
		// Reset first so that a failed reload leaves shader() on the fallback rather than on a
		// stale instance.
		shader = null;
		try {
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath("velnelia", "rapier_glow");
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id, DefaultVertexFormat.POSITION_TEX_COLOR),
				loaded -> shader = loaded);
		} catch (IOException | RuntimeException error) {
			VelneliaMod.LOGGER.warn("Could not load rapier trails", error);
		}
	}

	private static ShaderInstance shader() {
		return shader == null || ShaderPackCompat.isShaderPackActive()
			? GameRenderer.getPositionTexColorShader() : shader;
	}

	/**
	 * Trail and thrust start ticks are read against the level's clock, so any change of level,
	 * including to or from null, discards them.
	 */
	private static void trackWorld(ClientLevel next) {
		if (world == next)
			return;
		world = next;
		TRAILS.clear();
		THRUSTS.clear();
	}

	public static void accept(RapierTrailPayload hit, boolean predicted) {
		Minecraft client = Minecraft.getInstance();
		trackWorld(client.level);
		// Strikes with (almost) no length are ignored because they give no direction to draw
		// along.
		if (world == null || hit.start().distanceToSqr(hit.end()) < 1.0e-5)
			return;

		boolean swing = hit.kind() == RapierTrailPayload.Kind.SWING;
		// A swing by the local player is kept only when predicted; the non-predicted copy is
		// dropped so the swing is not drawn twice.
		if (swing && !predicted && client.player != null && hit.attacker() == client.player.getId())
			return;

		long tick = world.getGameTime();
		Entity owner = world.getEntity(hit.attacker());
		// Stamped before the cut and swing dedup below, so lunge still animates even when this
		// swing's trail is skipped.
		if (swing && owner != null)
			THRUSTS.put(owner, tick);
		// A cut removes swing trails by the same attacker that started within the last 3 ticks. A
		// swing arriving within 1 tick of such a cut is not queued, so a strike never shows both.
		if (hit.kind() == RapierTrailPayload.Kind.CUT) {
			TRAILS.removeIf(trail -> trail.strike.kind() == RapierTrailPayload.Kind.SWING
				&& trail.strike.attacker() == hit.attacker() && tick - trail.start <= 3);
		} else if (swing && TRAILS.stream().anyMatch(trail -> trail.strike.kind() == RapierTrailPayload.Kind.CUT
			&& trail.strike.attacker() == hit.attacker() && tick - trail.start <= 1)) {
			// A cut from this attacker was just drawn, so the swing trail is skipped.
			return;
		}
		// Once the cap is reached, the oldest trail is evicted whether or not it has expired.
		if (TRAILS.size() >= 160)
			TRAILS.removeFirst();
		TRAILS.add(new Trail(hit, tick, (float) Math.sin(hit.attacker() * 37 + tick * 2.71)));
	}

	/**
	 * Returns 0 when no swing is recorded. Otherwise the weight rises linearly from 0.38 to 1 over
	 * the first 0.65 ticks, then falls to 0 at 3.2 ticks; at age 1.925 it is 1 − 1.275 / 2.55 =
	 * 0.5.
	 */
	public static float lunge(Entity entity, float partial) {
		trackWorld(Minecraft.getInstance().level);
		Long started = THRUSTS.get(entity);
		if (started == null || world == null) return 0;
		float age = world.getGameTime() - started + partial;
		// A negative age, for example when the clock goes backwards, also yields 0.
		if (age < 0 || age > 3.2f) return 0;
		return age < 0.65f
			? Mth.lerp(age / 0.65f, 0.38f, 1.0f)
			: 1 - (age - 0.65f) / 2.55f;
	}

	public static void render(RenderLevelStageEvent event) {
		// Skipped in a shader pack's shadow pass so trails are drawn only in the main view.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
			|| ShaderPackCompat.isShadowPass()) return;
		Minecraft client = Minecraft.getInstance();
		trackWorld(client.level);
		if (world == null || TRAILS.isEmpty()) return;

		long now = world.getGameTime();
		// Expiry happens here by game time, so trails vanish even if accept is never called again.
		TRAILS.removeIf(trail -> now - trail.start >= trail.duration());
		if (TRAILS.isEmpty()) return;
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
		PoseStack pose = event.getPoseStack();
		Vec3 eye = event.getCamera().getPosition();
		MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
		VertexConsumer mesh = buffers.getBuffer(GLOW);
		Matrix4f matrix = pose.last().pose();

		for (Trail trail : TRAILS) {
			RapierTrailPayload.Kind kind = trail.strike.kind();
			// Fraction of the trail's life in [0, 1], smoothed by the partial tick.
			float age = Math.clamp((now - trail.start + partial) / trail.duration(), 0, 1);
			// Positions are shifted by the camera position so they are drawn relative to the eye.
			Vec3 start = trail.strike.start().subtract(eye);
			Vec3 end = trail.strike.end().subtract(eye);
			Vec3 axis = end.subtract(start).normalize();
			Vec3 side = trail.strike.up().cross(axis).normalize();
			// When the payload's up vector is parallel to the strike, the cross product collapses,
			// and planeSide supplies a perpendicular instead.
			if (side.lengthSqr() < 1.0e-4) side = planeSide(axis);
			Vec3 up = axis.cross(side);

			// The crescent moves along the strike at most 0.95 blocks for swings and 4 for other
			// kinds, or less if the strike is shorter.
			double travel = Math.min(start.distanceTo(end), kind == RapierTrailPayload.Kind.SWING ? 0.95 : 4.);
			double width = switch (kind) {
				case SWING -> 0.84;
				case CUT -> 1.8;
				case IMPACT -> 1.24;
			};
			double thickness = switch (kind) {
				case SWING -> 0.22;
				case CUT -> 0.43;
				case IMPACT -> 0.29;
			};
			// Ease-out: at age 0.5, progress is 0.5 · 1.5 = 0.75, so the crescent moves quickly
			// and then slows.
			double progress = age * (2 - age);
			// onset ramps from a floor of 0.28 up to 1 over the first seventh of the life.
			// Intensity then fades as 1 − age². At age 0 intensity is 0.28; at age 0.5 it is 0.75.
			double onset = Mth.clamp(age * 7.0f, 0.28f, 1);
			float intensity = (float) (onset * (1 - age * age));
			Vec3 center = start.add(axis.scale(travel * progress));
			// At onset 0.28 the radius is about 0.70 of width, and it grows to the full width.
			double radius = width * (0.58 + 0.42 * onset);

			// Subtracting age from the phase makes the colours scroll along the arc as the trail
			// ages.
			crescent(mesh, matrix, center, axis, side, up, radius, thickness, trail.seed - age * 0.65f, intensity);
		}
		// Flushed here so the trails are drawn at this stage and are not held with other buffered
		// geometry.
		buffers.endBatch(GLOW);
	}

	public static void slit(SpatialCutEntity cut, float partial, PoseStack pose, VertexConsumer mesh) {
		float ticks = cut.age() + partial;
		// Opens over the first 5 ticks and closes over the 7 ticks before tick 100. At 2.5 ticks
		// open is 0.5, at 96.5 it is 0.5, and from tick 100 onward nothing is drawn.
		float open = Math.clamp(Math.min(ticks / 5.0f, (100.0f - ticks) / 7.0f), 0, 1);
		if (open <= 0) return;
		Vec3 direction = cut.forward();
		// The half-width wobbles by 0.045 around 0.72 and is scaled by how open the slit is.
		Vec3 right = planeSide(direction).scale((0.72 + 0.045 * Math.sin(ticks * 0.62)) * open);
		Vec3 up = direction.cross(right).normalize().scale(0.88);
		Vec3 center = new Vec3(0, 0.88, 0);
		Matrix4f matrix = pose.last().pose();

		// Without the custom shader, a tapered silhouette replaces the single quad below, whose U
		// coordinates run from 2 to 3.
		if (shader == null || ShaderPackCompat.isShaderPackActive()) {
			slitSilhouette(mesh, matrix, center, right, up, open);
			return;
		}
		vertex(mesh, matrix, center.subtract(right).subtract(up), 2, 1, 0x63d0ff, open);
		vertex(mesh, matrix, center.add(right).subtract(up), 3, 1, 0x63d0ff, open);
		vertex(mesh, matrix, center.add(right).add(up), 3, 0, 0x63d0ff, open);
		vertex(mesh, matrix, center.subtract(right).add(up), 2, 0, 0x63d0ff, open);
	}

	/**
	 * Builds a lens from 16 quads stacked along up, with t running from −1 to 1. The half-width is
	 * 0.53 · right · (1 − |t|)^0.68: 0.53 of right at t = 0 and zero at both tips.
	 */
	private static void slitSilhouette(VertexConsumer mesh, Matrix4f matrix, Vec3 center,
		Vec3 right, Vec3 up, float opacity) {
		int steps = 16;
		for (int index = 0; index < steps; index++) {
			double from = index / (steps * 0.5) - 1;
			double to = (index + 1) / (steps * 0.5) - 1;
			Vec3 previous = center.add(up.scale(from));
			Vec3 next = center.add(up.scale(to));
			Vec3 halfFrom = right.scale(0.53 * Math.pow(1 - Math.abs(from), 0.68));
			Vec3 halfTo = right.scale(0.53 * Math.pow(1 - Math.abs(to), 0.68));
			vertex(mesh, matrix, previous.subtract(halfFrom), 0, 1, 0x286394, opacity * 0.84f);
			vertex(mesh, matrix, previous.add(halfFrom), 1, 1, 0x11223f, opacity * 0.84f);
			vertex(mesh, matrix, next.add(halfTo), 1, 0, 0x235276, opacity * 0.84f);
			vertex(mesh, matrix, next.subtract(halfTo), 0, 0, 0x7ccfff, opacity * 0.84f);
		}
	}

	private static Vec3 planeSide(Vec3 direction) {
		// Near-vertical directions (|y| above 0.96) use −Z instead of world up, so the cross
		// product does not vanish.
		Vec3 up = Math.abs(direction.y) > 0.96 ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0);
		return up.cross(direction).normalize();
	}

	/**
	 * Emits ARC_SEGMENTS quads along a parabola in the side/axis plane. With ratio running from −1
	 * to 1, each point is ratio · radius sideways and is set back along axis by 0.52 · radius ·
	 * ratio², so the tips trail behind the centre. The band's half-thickness tapers as (1 −
	 * ratio²)^0.72, down to zero at both tips.
	 */
	private static void crescent(VertexConsumer mesh, Matrix4f matrix, Vec3 center, Vec3 axis,
		Vec3 side, Vec3 up, double radius, double thickness, float phase, float alpha) {
		Vec3 across = up.add(axis.scale(0.70)).scale(thickness);
		// Matches the point for ratio −1, which has zero width, so the first quad starts from a
		// sharp tip.
		Vec3 previous = center.subtract(side.scale(radius)).subtract(axis.scale(radius * 0.52));
		Vec3 previousWidth = Vec3.ZERO;
		for (int index = 1; index <= ARC_SEGMENTS; index++) {
			float end = index / (float) ARC_SEGMENTS;
			float start = (index - 1) / (float) ARC_SEGMENTS;
			double ratio = end * 2 - 1;
			Vec3 point = center.add(side.scale(ratio * radius)).subtract(axis.scale(radius * 0.52 * ratio * ratio));
			Vec3 width = across.scale(Math.pow(Math.max(0, 1 - ratio * ratio), 0.72));
			vertex(mesh, matrix, previous.subtract(previousWidth), start, 0, crescentColor(start, phase), alpha);
			vertex(mesh, matrix, point.subtract(width), end, 0, crescentColor(end, phase), alpha);
			// The two edges differ in phase by 0.17, which shifts the colour across the band.
			vertex(mesh, matrix, point.add(width), end, 1, crescentColor(end, phase + 0.17f), alpha);
			vertex(mesh, matrix, previous.add(previousWidth), start, 1, crescentColor(start, phase + 0.17f), alpha);
			previous = point;
			previousWidth = width;
		}
	}

	/**
	 * shift = (position · 1.22 + phase) · 3, and floorMod wraps negative phases into the palette.
	 * For example, position 0.5 with phase 0 gives shift 1.83, blending entry 1 toward entry 2 by
	 * 0.83.
	 */
	private static int crescentColor(float position, float phase) {
		float shift = (position * 1.22f + phase) * COLORS.length;
		int step = Mth.floor(shift);
		float mix = shift - step;
		return FastColor.ARGB32.lerp(mix, COLORS[Math.floorMod(step, COLORS.length)],
			COLORS[Math.floorMod(step + 1, COLORS.length)]);
	}

	private static void vertex(VertexConsumer mesh, Matrix4f matrix, Vec3 position, float u, float v, int rgb, float alpha) {
		// Splits 0xRRGGBB into its channels and scales alpha from 0..1 to 0..255.
		mesh.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
			.setUv(u, v).setColor(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, Math.round(255 * alpha));
	}
}
