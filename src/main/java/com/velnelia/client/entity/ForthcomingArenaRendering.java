/*
 * Renders the floor and attack telegraph of the player's ForthcomingArena room while the level is
 * isolated as the TACHYON arena. render is called at two level stages: AFTER_SKY draws the floor,
 * either as a shader pass over a cached square or as a flat colored fallback plane, and
 * AFTER_ENTITIES hands a live cue to ForthcomingRenderer. shaders must run on every shader reload;
 * it resets OracleModel, frees the cached square and reloads surface. render then fills that
 * shader's camera, time and attack uniforms before every floor draw.
 */
package com.velnelia.client.entity;

import com.velnelia.VelneliaMod;
import com.velnelia.client.ShaderPackCompat;
import com.velnelia.entity.ForthcomingCue;
import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.ForthcomingArena;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBossArenas;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ForthcomingArenaRendering
{

	/**
	 * Null means the mirror shader is unavailable, which sends render to the fallback floor.
	 */
	private static ShaderInstance surface;
	/**
	 * Built lazily on the first floor draw and closed on each reload.
	 */
	private static VertexBuffer plane;
	/**
	 * Translucent, but writing depth as well as color, so the floor surface occludes what lies
	 * beneath it.
	 */
	private static final RenderType PASS = RenderType.create("velnelia_oracle_water", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 128, false, false,
			RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> surface)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
					.setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE).setCullState(RenderStateShard.NO_CULL).createCompositeState(false));

	private ForthcomingArenaRendering()
	{
	}

	public static void shaders(RegisterShadersEvent event)
	{
		OracleModel.reset();
		// The square is closed and nulled so render rebuilds it after the reload, and surface is
		// cleared first so a failed load falls back instead of reusing the old shader.
		if (plane != null)
		{
			plane.close();
			plane = null;
		}
		surface = null;
		try
		{
			var id = ResourceLocation.fromNamespaceAndPath("velnelia", "forthcoming_mirror");
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id, DefaultVertexFormat.POSITION), shader -> surface = shader);
		}
		catch (IOException | RuntimeException error)
		{
			VelneliaMod.LOGGER.warn("Could not load the Forthcoming mirror shader", error);
		}
	}

	public static void render(RenderLevelStageEvent event)
	{
		var floorPass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY;
		// Because && binds tighter than ||, this returns for any stage other than the two handled
		// ones, and for every stage during a shadow pass.
		if (!floorPass && event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ShaderPackCompat.isShadowPass())
		{
			return;
		}
		var minecraft = Minecraft.getInstance();
		var level = minecraft.level;
		if (level == null || minecraft.player == null || GridBossArenas.isolated(level) != GridBossArenas.Arena.TACHYON)
		{
			return;
		}
		var camera = event.getCamera().getPosition();
		var room = ForthcomingArena.at(minecraft.player.blockPosition());
		var origin = room.floorCenter();
		var time = level.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(false);
		GridBoss active = null;
		// Takes the first living, non-mirage TACHYON boss whose room center equals this room's
		// center; bosses in other rooms are ignored.
		for (var entity : level.entitiesForRendering())
		{
			if (entity instanceof GridBoss boss && boss.arena() == GridBossArenas.Arena.TACHYON && !boss.oracleMirage() && boss.isAlive() && boss.roomCenter().equals(room.center()))
			{
				active = boss;
				break;
			}
		}
		var floor = level.getBlockState(BlockPos.containing(origin.add(0, -1, 0)));
		// With no active boss, the effect still draws if the block under the floor center is a
		// mirror or books block.
		if (active == null && !floor.is(GridBlocks.FORTHCOMING_MIRROR.get()) && !floor.is(GridBlocks.FORTHCOMING_BOOKS.get()))
		{
			return;
		}
		var cue = active == null ? null : active.oracleCue();
		// In the entity stage only the telegraph is drawn, and only until the cue's end time has
		// passed.
		if (!floorPass)
		{
			// The living combat telegraph is a world overlay, not a shader fragment.
			if (cue != null && time <= cue.endsAt())
			{
				ForthcomingRenderer.drawGroundForecast(event, room, cue, active, time);
			}
			return;
		}
		// A books floor lowers the water plane by 0.35.
		var waterY = origin.y - (floor.is(GridBlocks.FORTHCOMING_BOOKS.get()) ? 0.35 : 0.0);
		// Without the shader, or with a shader pack active, a plain floor is drawn instead.
		if (surface == null || ShaderPackCompat.isShaderPackActive())
		{
			// The height is passed relative to the camera, so a floor below the eye has a negative
			// value.
			drawFallbackFloor(waterY - camera.y);
			return;
		}
		var relative = camera.subtract(origin.x, waterY, origin.z);
		// Projection times model-view, uploaded alongside its inverse.
		var cameraToClip = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
		// Game time wraps every 2400 ticks and is sent in seconds, so ArenaTime runs from 0 up to
		// 120.
		surface.safeGetUniform("ArenaTime").set((float) (time % 2400.0) / 20f);
		surface.safeGetUniform("EyeOffset").set((float) relative.x, (float) relative.y, (float) relative.z);
		surface.safeGetUniform("CameraToClip").set(cameraToClip);
		surface.safeGetUniform("ClipToCamera").set(new Matrix4f(cameraToClip).invert());
		surface.safeGetUniform("Blindness").set(minecraft.player.hasEffect(MobEffects.BLINDNESS) ? 1f : 0f);
		attack(cue, origin, time);
		if (plane == null)
		{
			// A square from -1 to 1 in x and y, later drawn with identity matrices so its corners
			// reach the shader unchanged.
			var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
			builder.addVertex(-1, -1, 0);
			builder.addVertex(1, -1, 0);
			builder.addVertex(1, 1, 0);
			builder.addVertex(-1, 1, 0);
			plane = new VertexBuffer(VertexBuffer.Usage.STATIC);
			plane.bind();
			plane.upload(builder.buildOrThrow());
			VertexBuffer.unbind();
		}
		// The finally block unbinds the buffer and clears the render state even if the draw
		// throws, so later passes don't inherit this pass's state.
		PASS.setupRenderState();
		plane.bind();
		try
		{
			plane.drawWithShader(new Matrix4f(), new Matrix4f(), surface);
		}
		finally
		{
			VertexBuffer.unbind();
			PASS.clearRenderState();
		}
	}

	private static void drawFallbackFloor(double height)
	{
		// Zero or more means the camera is at or below the floor height, and nothing is drawn.
		if (height >= 0)
		{
			return;
		}
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		// The plane reaches 4096 blocks from the camera in each horizontal direction.
		var extent = 512f * 8f;
		var quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		quad.addVertex(-extent, (float) height, -extent).setColor(16, 30, 55, 255);
		quad.addVertex(-extent, (float) height, extent).setColor(16, 30, 55, 255);
		quad.addVertex(extent, (float) height, extent).setColor(16, 30, 55, 255);
		quad.addVertex(extent, (float) height, -extent).setColor(16, 30, 55, 255);
		BufferUploader.drawWithShader(quad.buildOrThrow());
	}

	private static void attack(ForthcomingCue cue, Vec3 origin, double time)
	{
		// Reset on every frame so an ended or missing cue leaves the shader with no attack; x
		// holds the attack code, y the age in seconds, z the strike flag.
		surface.safeGetUniform("AttackData").set(0f, 0f, 0f, 0f);
		if (cue == null || time > cue.endsAt())
		{
			return;
		}
		// For example, 30 ticks after shownAt gives an age of 1.5.
		var age = (float) ((time - cue.shownAt()) / 20.0);
		var strike = time >= cue.strikeAt() ? 1f : 0f;
		surface.safeGetUniform("AttackSizes").set(7f, 3.1f, 35f, 0.74f);
		switch (cue.attack())
		{
		case BLACK_HOLE ->
		{
			marker("MarkA", cue.points().getFirst(), origin);
			marker("MarkB", cue.points().getLast(), origin);
			surface.safeGetUniform("AttackData").set(1f, age, strike, cue.points().size());
		}
		case THREAD ->
		{
			var slots = new String[]
			{ "MarkA", "MarkB", "MarkC", "MarkD", "MarkE" };
			// Thread points come in pairs and each pair's midpoint fills one slot, so 7 points
			// give 3 marks; there are never more than 5.
			var count = Math.min(slots.length, cue.points().size() / 2);
			for (var i = 0; i < count; i++)
			{
				marker(slots[i], cue.points().get(i * 2).lerp(cue.points().get(i * 2 + 1), 0.5), origin);
			}
			surface.safeGetUniform("ThreadCount").set((float) count);
			surface.safeGetUniform("AttackData").set(2f, age, strike, cue.axis());
		}
		case RAIN ->
		{
			marker("MarkA", cue.points().getFirst(), origin);
			marker("MarkB", cue.points().getLast(), origin);
			surface.safeGetUniform("AttackData").set(3f, age, strike, 0f);
		}
		// Other attacks leave AttackData zeroed.
		default ->
		{
		}
		}
	}

	private static void marker(String uniform, Vec3 point, Vec3 origin)
	{
		// Only the horizontal offset from the floor center is sent, and y is dropped.
		surface.safeGetUniform(uniform).set((float) (point.x - origin.x), (float) (point.z - origin.z));
	}

}
