/*
 * Draws a GridBoss's death animation from its age in ticks. Before age 18 the body is drawn
 * upright and scaled with a flickering tint while an upright ring contracts around it. After that
 * a flat ring expands and fades while 124 pages fly out and settle on the room floor. Everything
 * is drawn relative to the pose at the body, so page targets are turned into offsets by
 * subtracting the body's position. In a shadow pass only the body is drawn.
 */
package com.velnelia.client.entity;

import com.velnelia.client.ShaderPackCompat;
import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.ForthcomingArena;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

final class ForthcomingDeathRendering
{
	private static final int PAGES = 124;
	/**
	 * The golden angle, about 2.4 radians, spreads successive page directions evenly around the
	 * circle.
	 */
	private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
	private static final RenderType COLOR = RenderType.create("velnelia_forthcoming_shatter",
			DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
			RenderType.CompositeState.builder()
					.setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
					.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
					.setCullState(RenderStateShard.NO_CULL).createCompositeState(false));

	private ForthcomingDeathRendering()
	{
	}

	/** Up to age 18 the body stays upright and charges; from 18 to 94 it bursts into pages. */
	static void draw(GridBoss boss, float bodyYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, float age)
	{
		if (age >= 94f)
		{
			return;
		}
		var burst = age - 18f;
		if (burst < 0f)
		{
			pose.pushPose();
			// The body rises to 0.38 at age 9 and is back at 0 by age 18.
			pose.translate(0, 0.38 * Math.sin(age / 18f * Math.PI), 0);
			pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
			pose.scale(2f, 2f, 2f);
			var frame = OracleModel.frame(3, age / 20f);
			// The frequency grows with age, so the flicker speeds up; scream from 0 to 1 ORs up to
			// 41 into the red byte and up to 9 into the green byte of the base tint.
			var scream = 0.5 + 0.5 * Math.sin(age * (0.46 + age * 0.033));
			var chromatic = 0xD4F6FF | (((int) (scream * 41)) << 16) | (((int) (scream * 9)) << 8);
			OracleModel.draw(frame, pose, buffers, false, chromatic, 255, 0, true);
			pose.popPose();
		}
		// The charging body above is still drawn in a shadow pass, but rings and pages are not.
		if (ShaderPackCompat.isShadowPass())
		{
			return;
		}
		var room = new ForthcomingArena(boss.roomCenter());
		var body = boss.getPosition(partialTick);
		var overlay = buffers.getBuffer(COLOR);
		if (burst >= 0f)
		{
			// One expanding, fading ring as the burst begins.
			if (burst < 19f)
			{
				// For example, at burst 9.5, p is 0.5, which gives radius 5.65, half-width 0.085
				// and alpha 110.
				var p = burst / 19.0;
				ring(overlay, pose.last(), new Vec3(0, boss.getBbHeight() * 0.57, 0), 0.65 + p * 10,
						0.17 * (1 - p), 0x7DDEFF, (int) (220 * (1 - p)), false);
			}
			drawPages(buffers, pose, body, room, boss.getBbHeight(), burst);
		}
		else
		{
			// An upright ring contracts and brightens while charging.
			var charge = age / 18f;
			ring(overlay, pose.last(), new Vec3(0, boss.getBbHeight() * 0.57, 0), 2.9 - charge * 2.3,
					0.1, 0xAEF5FF, (int) (60 + charge * 170), true);
		}
	}

	private static void drawPages(MultiBufferSource buffers, PoseStack pose, Vec3 body, ForthcomingArena room, double height, float burst)
	{
		var mesh = buffers.getBuffer(RenderType.entityTranslucentEmissive(ForthcomingPageRenderer.TEXTURE));
		for (var page = 0; page < PAGES; page++)
		{
			// Pages launch in 13 staggered groups 0.28 ticks apart.
			var local = burst - page % 13 * 0.28;
			if (local < 0)
			{
				continue;
			}
			// Lifetimes run from 42 to 65 ticks; page 5 gets 42 + 65 % 24 = 59.
			var life = 42 + page * 13 % 24;
			var progress = local / life;
			if (progress >= 1)
			{
				continue;
			}
			var angle = page * GOLDEN_ANGLE;
			// An ease-out curve, so pages cover most of their distance early.
			var spread = 1.0 - Math.pow(1.0 - progress, 2.5);
			var radius = (3.0 + page * 23 % 82 * 0.165) * spread;
			// A parabola over progress that peaks at 0.5, lifting each page into an arc.
			var curve = 4.0 * progress * (1 - progress) * (3.4 + page * 7 % 57 * 0.1);
			var start = new Vec3(Math.cos(angle) * 0.36, height * (0.24 + page % 16 * 0.042), Math.sin(angle) * 0.36);
			// The landing point is passed through room.clamp before it is turned into an offset.
			var target = room.clamp(body.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), 2);
			var side = Math.sin(angle + local * 0.48) * spread;
			// y moves from the launch height toward 0.49 above the room's floor top, measured from
			// the body, plus the arc.
			var center = new Vec3(target.x - body.x + start.x + Math.sin(angle) * side * 0.56,
					start.y * (1 - progress) + (room.floorTop() - body.y + 0.49) * progress + curve,
					target.z - body.z + start.z + Math.cos(angle) * side * 0.56);
			// Alpha stays at 255 until progress is about 0.72, then falls to 0 at the end of the
			// page's life.
			var alpha = (int) (255 * Math.clamp((1 - progress) * 3.6, 0.0, 1.0));
			pose.pushPose();
			pose.translate(center.x, center.y, center.z);
			pose.mulPose(Axis.YP.rotationDegrees((float) (angle * 57.3 + local * (3 + page % 7))));
			pose.mulPose(Axis.XP.rotationDegrees((float) (local * (4 + page % 6) + page * 51)));
			pose.mulPose(Axis.ZP.rotationDegrees((float) (38.0 * Math.sin(local * 0.37 + angle))));
			var half = 0.180f + page % 9 * 0.026f;
			ForthcomingPageRenderer.drawSheet(pose.last(), mesh, half, half * 1.45f,
					(float) (half * 0.45 * Math.sin(local * 0.48 + angle)), alpha);
			pose.popPose();
		}
	}

	private static void ring(VertexConsumer ink, PoseStack.Pose pose, Vec3 center, double radius, double width, int color, int alpha, boolean upright)
	{
		for (var i = 0; i < 48; i++)
		{
			var a = i * Math.TAU / 48.0;
			var b = (i + 1) * Math.TAU / 48.0;
			// Upright rings lie in the xy plane; flat rings lie in the xz plane.
			var p = new Vec3(Math.cos(a), upright ? Math.sin(a) : 0, upright ? 0 : Math.sin(a));
			var q = new Vec3(Math.cos(b), upright ? Math.sin(b) : 0, upright ? 0 : Math.sin(b));
			// Each of the 48 segments is a quad spanning from radius - width to radius + width.
			quad(ink, pose, color, alpha, center.add(p.scale(radius - width)), center.add(p.scale(radius + width)), center.add(q.scale(radius + width)), center.add(q.scale(radius - width)));
		}
	}

	private static void quad(VertexConsumer ink, PoseStack.Pose pose, int color, int alpha, Vec3 a, Vec3 b, Vec3 c, Vec3 d)
	{
		for (var p : new Vec3[]
		{ a, b, c, d })
		{
			ink.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
					.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
		}
	}
}
