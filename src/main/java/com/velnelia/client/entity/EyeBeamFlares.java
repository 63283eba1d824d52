/*
 * Draws additive flare quads for eye beams, a death burst and a rewind orb with a custom shader
 * that is loaded when shaders are registered. registerShaders has to run before any of the draw
 * methods does any work. Until the shader has loaded, or while a shader pack is reported active,
 * render and deathBurst draw nothing, and rewindOrb draws layered fading discs on the lightning
 * render type instead. Every shader flare goes through quad, which spans a square around a center
 * along two axis vectors and shifts u by a frame offset.
 */
package com.velnelia.client.entity;

import com.velnelia.VelneliaMod;
import com.velnelia.client.ShaderPackCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

final class EyeBeamFlares
{

	/**
	 * Set by the registration callback and read through the FLARES shader supplier; null means no
	 * flare shader is available, and every draw path checks that first.
	 */
	private static ShaderInstance shader;
	/**
	 * Only color is written, so flares never hide what lies behind them through depth, and with
	 * culling off both faces of each quad show.
	 */
	private static final RenderType FLARES = RenderType.create("velnelia_eye_beam_flare", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256, false, true,
			RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> shader)).setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
					.setWriteMaskState(RenderStateShard.COLOR_WRITE).setCullState(RenderStateShard.NO_CULL).createCompositeState(false));

	private EyeBeamFlares()
	{
	}

	static void registerShaders(RegisterShadersEvent event)
	{
		try
		{
			// The callback assigns the shader once the event has built it; a failure is caught
			// below so the flares are skipped rather than breaking shader registration.
			event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("velnelia", "eye_beam_flare"), DefaultVertexFormat.POSITION_TEX_COLOR),
					loaded -> shader = loaded);
		}
		catch (IOException | RuntimeException error)
		{
			// Clears any instance from an earlier load so a failed reload never leaves a stale
			// shader in use.
			shader = null;
			VelneliaMod.LOGGER.warn("Could not load the eye beam flare shader: {}", error.toString());
		}
	}

	static void render(PoseStack.Pose pose, MultiBufferSource buffers, Vec3 start, Vec3 stop, int tint, boolean traversing, double strength)
	{
		if (shader == null || ShaderPackCompat.isShaderPackActive())
		{
			return;
		}
		var vertices = buffers.getBuffer(FLARES);
		var x = new Vec3(1.0, 0.0, 0.0);
		var y = new Vec3(0.0, 1.0, 0.0);
		// Size rises linearly with strength, e.g. 0.87 at strength 0 and 1.2 at strength 1; each
		// alpha also scales with strength, so strength 0.5 gives 122 for the front quad and 82 for
		// the two rear ones.
		var size = 0.87 + strength * 0.33;
		quad(pose, vertices, start.add(0.0, 0.0, -0.13), x, y, size, 0, tint, (int) (245.0 * strength));
		// The two smaller rear quads are tilted, one about the y axis and one about the x axis, so
		// the flare keeps some area when seen from the side.
		quad(pose, vertices, start.add(0.0, 0.0, -0.47), new Vec3(0.67, 0.0, 0.74), y, size * 0.7, 0, tint, (int) (165.0 * strength));
		quad(pose, vertices, start.add(0.0, 0.0, -0.47), x, new Vec3(0.0, 0.67, 0.74), size * 0.7, 0, tint, (int) (165.0 * strength));
		if (traversing)
		{
			// Only while traversing, a fixed-size quad sits just past the stop point using frame
			// 3.
			quad(pose, vertices, stop.add(0.0, 0.0, 0.24), x, y, 1.2, 3, tint, (int) (190.0 * strength));
		}
	}

	/** A short bloom that grows and fades out as progress approaches 1. */
	static void deathBurst(PoseStack.Pose pose, MultiBufferSource buffers, Vec3 center, double progress)
	{
		// A progress of 1 or more means the burst is over, so nothing is drawn.
		if (shader == null || ShaderPackCompat.isShaderPackActive() || progress >= 1.0)
		{
			return;
		}
		var vertices = buffers.getBuffer(FLARES);
		var x = new Vec3(1.0, 0.0, 0.0);
		var y = new Vec3(0.0, 1.0, 0.0);
		var z = new Vec3(0.0, 0.0, 1.0);
		// The square root makes the bloom grow fast early and slowly later, and alpha falls with
		// the square of what remains: at progress 0.25, size is 0.54 + 2.25 = 2.79 and alpha is
		// 232 * 0.5625 = 130.
		var size = 0.54 + 4.5 * Math.sqrt(progress);
		var alpha = (int) (232.0 * (1.0 - progress) * (1.0 - progress));
		// Three quads on the xy, xz and yz planes keep the burst visible from any direction.
		quad(pose, vertices, center, x, y, size, 3, 0xB4F0FF, alpha);
		quad(pose, vertices, center, x, z, size, 3, 0xFFC468, alpha);
		quad(pose, vertices, center, y, z, size, 3, 0xC9F5FF, alpha);
	}

	/**
	 * Shader-pack users get a dependency-free substitute rather than losing the effect entirely.
	 */
	static void rewindOrb(PoseStack.Pose pose, MultiBufferSource buffers, float ticks, float radius)
	{
		// The base size is radius / 0.65, plus a pulse of ±0.09 that repeats about every 17.5
		// ticks.
		var size = radius / 0.65 + 0.09 * Math.sin(ticks * 0.36);
		if (shader != null && !ShaderPackCompat.isShaderPackActive())
		{
			quad(pose, buffers.getBuffer(FLARES), Vec3.ZERO, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), size, 6, 0xFFBC32, 255);
			return;
		}
		// In the fallback each slice is a degenerate quad whose first and last vertex are the
		// center, so QUADS mode draws a triangle that fades from the center alpha to 0 at the rim.
		var vertices = buffers.getBuffer(RenderType.lightning());
		for (var layer = 0; layer < 3; layer++)
		{
			// Each layer shrinks by 27% and shifts toward white: layer 2 is size * 0.46 with green
			// 246, blue 133 and alpha 130.
			var layerSize = size * (1.0 - layer * 0.27);
			var red = 0xFF;
			var green = 0x9C + layer * 45;
			var blue = 0x17 + layer * 55;
			var alpha = 0x3C + layer * 0x23;
			for (var slice = 0; slice < 24; slice++)
			{
				var first = slice * Math.TAU / 24.0;
				var second = (slice + 1) * Math.TAU / 24.0;
				vertices.addVertex(pose, 0f, 0f, 0f).setColor(red, green, blue, alpha);
				vertices.addVertex(pose, (float) (layerSize * Math.cos(first)), (float) (layerSize * Math.sin(first)), 0f).setColor(red, green, blue, 0);
				vertices.addVertex(pose, (float) (layerSize * Math.cos(second)), (float) (layerSize * Math.sin(second)), 0f).setColor(red, green, blue, 0);
				vertices.addVertex(pose, 0f, 0f, 0f).setColor(red, green, blue, alpha);
			}
		}
	}

	private static void quad(PoseStack.Pose pose, VertexConsumer vertices, Vec3 center, Vec3 right, Vec3 up, double size, int frame, int color, int alpha)
	{
		for (var corner = 0; corner < 4; corner++)
		{
			// The corners go (-1,-1), (1,-1), (1,1), (-1,1), a single loop around the square as
			// QUADS mode needs; u spans frame - 1 to frame + 1, so frame shifts the texture by
			// whole units.
			var u = corner == 0 || corner == 3 ? -1 : 1;
			var v = corner < 2 ? -1 : 1;
			var position = center.add(right.scale(u * size)).add(up.scale(v * size));
			vertices.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
					.setUv(u + frame, v)
					.setColor(color >> 16, color >> 8 & 255, color & 255, alpha);
		}
	}
}
