/*
 * Client-side renderer for the nested tesseract rooms. It turns server payloads into cached GPU
 * vertex buffers: the room seen through the portals, the room one level deeper, the enclosing
 * outer layers, a distant horizon and actor avatars. It then draws them every frame at the
 * AFTER_SOLID_BLOCKS stage. Each accept method compares its payload with the last one kept in
 * static fields and rebuilds only the meshes whose arrays changed, and a change of room or level
 * drops everything through clear(). Each visible portal face is drawn into a scissored offscreen
 * target and composited back through a quad by the screen shader, with a half-size target for the
 * room nested one level deeper. A shader reload stashes the payloads in the reload fields so
 * render() can replay them in order once the new shaders exist.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.network.GridCorePayload;
import com.velnelia.network.GridHorizonPayload;
import com.velnelia.network.GridInnerRoutePayload;
import com.velnelia.network.GridOuterLayersPayload;
import com.velnelia.network.GridParasitePayload;
import com.velnelia.network.GridPortalPayload;
import com.velnelia.network.GridRoomActorsPayload;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridFrameBlock;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridInnerBridges;
import com.velnelia.tesseract.GridPortalGeometry;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

public final class GridPortalRendering {
	/**
	 * Draws block meshes and avatars in POSITION_TEX_COLOR using the ClipPlane, InnerRadius and
	 * TranslucentPass uniforms, which are set before each draw; it is assigned only in the
	 * registration callback, and every render entry point bails out while it is null.
	 */
	private static ShaderInstance sceneShader;
	/**
	 * Composites an offscreen target's colour and depth onto an aperture quad; its vertex format
	 * holds position only.
	 */
	private static ShaderInstance screenShader;
	/**
	 * Full-canvas offscreen target for the room behind a portal face, created lazily by
	 * ensureTargets and resized when the viewport changes.
	 */
	private static RenderTarget nearTarget;
	private static RenderTarget deepTarget;
	/**
	 * Level the cached buffers were built for; when it differs from the current client level,
	 * every cache is stale and clear() runs.
	 */
	private static ClientLevel level;
	/**
	 * Last accepted portal payload; its node is the room every other cache is keyed against, and
	 * the dependent accept methods drop payloads for other rooms.
	 */
	private static GridPortalPayload view;
	/**
	 * Non-null while a shader reload is pending; render() replays it, and dependent payloads for
	 * its room are deferred into their own reload fields instead of being dropped.
	 */
	private static GridPortalPayload reloadView;
	private static GridOuterLayersPayload outerView;
	private static GridOuterLayersPayload reloadOuterView;
	private static GridHorizonPayload horizonView;
	private static GridHorizonPayload reloadHorizonView;
	/**
	 * Cache key for the horizon meshes, which are rebuilt only when a new anchor differs from this
	 * one.
	 */
	private static HorizonAnchor horizonAnchor;
	private static HorizonBounds horizonBounds;
	private static GridInnerRoutePayload innerView;
	private static GridInnerRoutePayload reloadInnerView;
	/**
	 * Immutable set compared by equality; when it changes, the horizon is rebuilt because inner
	 * bridge roots are found through eyeSite.
	 */
	private static Set<BlockPos> eyeSites = Set.of();
	private static GridCorePayload coreView;
	private static GridCorePayload reloadCoreView;
	private static GridParasitePayload parasiteView;
	private static Scene corePreview;
	private static Scene innerPreview;

/**
 * Stored as received; drawForwardFaces reads it only when its room matches the current view node.
 */
public static void acceptParasite(GridParasitePayload payload) {
	parasiteView = payload;
}

public static void acceptActors(GridRoomActorsPayload payload) {
	GridRoomActorRendering.accept(payload);
}

	/**
	 * Interpolated actor records captured when a new actor list arrived; interpolatedActors blends
	 * from these toward innerView's actors.
	 */
	private static int[] previousActors = new int[0];
	private static long actorsUpdated;
	private static Scene forward;
	private static Scene reverse;
	private static Scene deeper;
	private static Scene horizon;
	private static VertexBuffer horizonBridges;
	/**
	 * Slot i is drawn at scale 3.4^(i+2) around the current room, so slot 0 is the layer just
	 * outside the reverse scene.
	 */
	private static Scene[] outerLayers = new Scene[0];
	/**
	 * One enclosure scene per room of a multi-room bridge chain, with rooms stacked 64 blocks
	 * apart from horizonAnchor.room().
	 */
	private static Scene[] bridgeParents = new Scene[0];
	private static VertexBuffer forwardPlayers;
	private static VertexBuffer reversePlayers;
	private static VertexBuffer deeperPlayers;
	/**
	 * Latched by any RuntimeException during rendering; all portal drawing stops until
	 * registerShaders resets it.
	 */
	private static boolean failed;

	private GridPortalRendering() {
	}

	/**
	 * Payloads are copied into the reload fields before clear() wipes them; both shaders arrive
	 * through callbacks, so they stay null until the event completes, and render() replays
	 * reloadView once both exist.
	 */
	public static void registerShaders(RegisterShadersEvent event) {
		GridBridgeRendering.registerShaders(event);
		reloadView = view;
		reloadOuterView = outerView;
		reloadHorizonView = horizonView;
		reloadInnerView = innerView;
		reloadCoreView = coreView;
		clear();
		screenShader = null;
		sceneShader = null;
		// Reset here so a reload also recovers from an earlier rendering failure.
		failed = false;
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id("grid_portal_scene"),
				DefaultVertexFormat.POSITION_TEX_COLOR), shader -> sceneShader = shader);
			event.registerShader(new ShaderInstance(event.getResourceProvider(), id("grid_portal_screen"),
				DefaultVertexFormat.POSITION), shader -> screenShader = shader);
		} catch (IOException error) {
			VelneliaMod.LOGGER.warn("Could not load tesseract portal shaders", error);
		}
		// Kept in a separate try so a missing anchor shader does not stop the portal shaders from
		// loading.
		try {
			GridAnchorRendering.registerShaders(event);
		} catch (IOException error) {
			VelneliaMod.LOGGER.warn("Could not load the tesseract anchor lattice shader", error);
		}
	}

	/**
	 * Dropped outside the tesseract dimension; every buffer is rebuilt only when the room changed
	 * or its own array differs, and view is replaced only after all comparisons because they read
	 * the old view.
	 */
	public static void accept(GridPortalPayload payload) {
		// Cleared before the dimension check so render() stops replaying even if this payload is
		// dropped.
		reloadView = null;
		ClientLevel current = Minecraft.getInstance().level;
		if (current == null || !current.dimension().equals(GridSpace.DIMENSION)) {
			return;
		}
		// A new level invalidates every GPU buffer, including horizon and core caches.
		if (level != current) {
			clear();
		}
		level = current;
		// True for the first payload as well; the short-circuit keeps view non-null in every
		// Arrays.equals call below.
		boolean differentRoom = view == null || !view.node().equals(payload.node());
		if (differentRoom) {
			// Outer layers and the inner route belong to a single room, so they are discarded
			// rather than drawn around the wrong room.
			clearOuterLayers();
			clearInnerView();
		}
		if (differentRoom || !Arrays.equals(view.forward(), payload.forward())) {
			close(forward);
			forward = Scene.build(payload.forward(), 0);
		}
		if (differentRoom || !Arrays.equals(view.reverse(), payload.reverse())) {
			close(reverse);
			reverse = Scene.build(payload.reverse(), 0);
		}
		if (differentRoom || !Arrays.equals(view.deeper(), payload.deeper())) {
			close(deeper);
			// Miniature lattices stand in for rooms beyond the deeper one; for example, length 5
			// and depth 1 give 5 - 1 - 2 = 2 miniatures, clamped to 0 near the end of the chain.
			deeper = Scene.build(payload.deeper(), Math.max(0, payload.length() - payload.depth() - 2));
		}
		if (differentRoom || !Arrays.equals(view.forwardPlayers(), payload.forwardPlayers())) {
			close(forwardPlayers);
			forwardPlayers = avatars(payload.forwardPlayers(), false);
		}
		if (differentRoom || !Arrays.equals(view.reversePlayers(), payload.reversePlayers())) {
			close(reversePlayers);
			// Reverse-side avatars use the warm colour set; forward and deeper avatars use the
			// cool one.
			reversePlayers = avatars(payload.reversePlayers(), true);
		}
		if (differentRoom || !Arrays.equals(view.deeperPlayers(), payload.deeperPlayers())) {
			close(deeperPlayers);
			deeperPlayers = avatars(payload.deeperPlayers(), false);
		}
		view = payload;
		LocalPlayer player = Minecraft.getInstance().player;
		// Snaps the camera only when entering a new room whose center is the player's own room.
		if (differentRoom && player != null && GridSpace.center(player.blockPosition()).equals(payload.node())) {
			GridGravity.snapCamera(player);
		}
		// Each saved payload is replayed now that view is set, and its field is nulled first so
		// the accept method applies it instead of deferring it again; the inner route replay may
		// rebuild the horizon once more if its eye sites differ from the empty set left by
		// clear().
		if (reloadOuterView != null) {
			GridOuterLayersPayload savedOuter = reloadOuterView;
			reloadOuterView = null;
			acceptOuterLayers(savedOuter);
		}
		if (reloadHorizonView != null) {
			GridHorizonPayload savedHorizon = reloadHorizonView;
			reloadHorizonView = null;
			acceptHorizon(savedHorizon);
		}
		if (reloadInnerView != null) {
			GridInnerRoutePayload savedInner = reloadInnerView;
			reloadInnerView = null;
			acceptInnerRoute(savedInner);
		}
		if (reloadCoreView != null) {
			GridCorePayload savedCore = reloadCoreView;
			reloadCoreView = null;
			acceptCore(savedCore);
		}
	}

	/**
	 * A preview is rebuilt only when the kind or room changes; kind 0 leaves no preview, kind 1
	 * selects the stasis core and any other kind the tachyon core, and a preview exists only while
	 * more than two rooms remain past the current depth.
	 */
	public static void acceptCore(GridCorePayload payload) {
		if (view == null && reloadView != null && reloadView.node().equals(payload.room())) {
			reloadCoreView = payload;
			return;
		}
		if (view == null || !view.node().equals(payload.room()) || level != Minecraft.getInstance().level) {
			return;
		}
		if (coreView == null || coreView.kind() != payload.kind() || !coreView.room().equals(payload.room())) {
			close(corePreview);
			corePreview = null;
			if (payload.kind() != 0 && view.length() - view.depth() > 2) {
				Map<BlockPos, BlockState> blocks = new HashMap<>();
				var core = payload.kind() == 1 ? GridBlocks.STASIS_CORE : GridBlocks.TACHYON_CORE;
				blocks.put(BlockPos.ZERO, core.get().defaultBlockState());
				// Uses the horizon origin when the horizon describes this room, otherwise the node
				// itself, as the position handed to the layout lookup for the brace state.
				BlockPos origin = horizonView != null && horizonView.room().equals(view.node())
					? horizonView.origin() : view.node();
				BlockState brace = GridSpace.layout(origin).innerFrame(view.length() + 1);
				// Places the brace state at all eight corner positions, so the bitmask computed in
				// Scene.build sees every corner braced.
				for (int corner = 0; corner < 8; corner++) {
					blocks.put(GridCoreRendering.brace(corner, GridCoreRendering.BRACE_DISTANCE), brace);
				}
				corePreview = Scene.build(blocks, 0);
			}
		}
		coreView = payload;
	}

	/**
	 * The preview array is flattened pairs of packed position and block state id; a trailing odd
	 * element is ignored by the i + 1 bound, and an empty preview leaves no scene.
	 */
	public static void acceptInnerRoute(GridInnerRoutePayload payload) {
		if (view == null && reloadView != null && reloadView.node().equals(payload.node())) {
			reloadInnerView = payload;
			return;
		}
		if (view == null || !view.node().equals(payload.node()) || level != Minecraft.getInstance().level) {
			return;
		}
		if (innerView == null || !Arrays.equals(innerView.preview(), payload.preview())) {
			close(innerPreview);
			Map<BlockPos, BlockState> states = new HashMap<>();
			for (int i = 0; i + 1 < payload.preview().length; i += 2) {
				states.put(GridInnerRoutePayload.unpack(payload.preview()[i]),
					Block.stateById(payload.preview()[i + 1]));
			}
			innerPreview = states.isEmpty() ? null : Scene.build(states, 0);
		}
		// The on-screen positions must be captured before innerView is replaced, because
		// interpolatedActors reads innerView; this makes the new blend start from what was last
		// drawn.
		if (innerView == null || !Arrays.equals(innerView.actors(), payload.actors())) {
			previousActors = interpolatedActors();
			actorsUpdated = Util.getMillis();
		}
		innerView = payload;
		Set<BlockPos> sites = Set.copyOf(payload.eyeSites());
		// clearHorizon nulls horizonView, so a copy is kept to rebuild the horizon against the new
		// eye sites.
		if (!sites.equals(eyeSites)) {
			eyeSites = sites;
			GridHorizonPayload savedHorizon = horizonView;
			if (savedHorizon != null && savedHorizon.room().equals(payload.node())) {
				clearHorizon();
				acceptHorizon(savedHorizon);
			}
		}
	}

	/**
	 * Reports false while the cached level is stale, so bridge roots are not resolved against old
	 * sites.
	 */
	static boolean eyeSite(BlockPos root) {
		return level == Minecraft.getInstance().level && eyeSites.contains(root);
	}

	// Actor records are six ints: id, then the five avatar values; positions and yaw blend from the previous update.
	private static int[] interpolatedActors() {
		if (innerView == null || innerView.actors().length == 0) {
			return new int[0];
		}
		int[] actors = innerView.actors().clone();
		// Linear ramp over 600 ms; for example, 300 ms after an update gives progress 0.5. The
		// clone keeps innerView's array unchanged.
		float progress = Math.clamp((Util.getMillis() - actorsUpdated) / 600f, 0f, 1f);
		for (int i = 0; i + 5 < actors.length; i += 6) {
			// Records are matched by the id in their first int; an actor absent from the previous
			// list appears directly at its new position.
			for (int old = 0; old + 5 < previousActors.length; old += 6) {
				if (actors[i] != previousActors[old]) {
					continue;
				}
				for (int axis = 1; axis <= 3; axis++) {
					actors[i + axis] = Math.round(Mth.lerp(progress, previousActors[old + axis], actors[i + axis]));
				}
				// Yaw is stored in sixteenths of a degree and is blended through the wrapped
				// difference so it turns the short way: previous 5680 (355°) and new 80 (5°) wrap
				// to a difference of +10°, and progress 0.5 gives 5680 + 80 = 5760 (360°).
				actors[i + 4] = Math.round(previousActors[old + 4] + progress
					* Mth.wrapDegrees((actors[i + 4] - previousActors[old + 4]) / 16f) * 16f);
				break;
			}
		}
		return actors;
	}

	/**
	 * Drops each record's leading id so avatars receives five-int records; for example, two actors
	 * give 12 ints in and 10 out. The result is null when no actors exist, and drawForward closes
	 * it after use.
	 */
	private static VertexBuffer bridgeActors() {
		int[] actors = interpolatedActors();
		int[] positions = new int[(actors.length / 6) * 5];
		for (int i = 0; i < positions.length / 5; i++) {
			System.arraycopy(actors, i * 6 + 1, positions, i * 5, 5);
		}
		return avatars(positions, false);
	}

	/**
	 * Applies only at depth 1 or more. At depth 1 the chain is the inner bridge roots found
	 * through eyeSite; deeper it is the single root. Origin and room are raised by the first
	 * root's height offset, and the anchor includes depth and room count, so a change in any of
	 * them rebuilds the meshes.
	 */
	public static void acceptHorizon(GridHorizonPayload payload) {
		if (view == null && reloadView != null && reloadView.node().equals(payload.room())) {
			reloadHorizonView = payload;
			return;
		}
		if (view == null || view.depth() == 0 || !view.node().equals(payload.room())
			|| level != Minecraft.getInstance().level) {
			return;
		}
		BlockPos root = GridSpace.center(payload.origin());
		List<BlockPos> chain = view.depth() == 1 ? GridSpace.innerBridgeRoots(root, GridPortalRendering::eyeSite)
			: List.of(root);
		int offsetY = chain.getFirst().getY() - root.getY();
		HorizonAnchor anchor = new HorizonAnchor(payload.origin().above(offsetY),
			payload.room().above(offsetY), view.depth(), chain.size());
		if (!anchor.equals(horizonAnchor)) {
			clearHorizon();
			var geometry = GridHorizonMesh.build(anchor.origin(), chain);
			horizon = Scene.build(geometry.blocks(), 0);
			horizonBridges = GridBridgeRendering.bakeMiniatures(geometry.innerBridges(), anchor.origin());
			// Enclosures are built only for chains of two or more rooms; drawEnclosing skips them
			// entirely when the array is empty.
			if (chain.size() > 1) {
				bridgeParents = new Scene[chain.size()];
				for (int i = 0; i < chain.size(); i++) {
					bridgeParents[i] = Scene.build(GridHorizonMesh.enclosure(chain.get(i)), 0);
				}
			}
			horizonAnchor = anchor;
			// Spans the room's column from the first to the last stacked room, with the fixed last
			// argument passed as built.
			horizonBounds = new HorizonBounds(anchor.room().getX(), anchor.room().getY(),
				anchor.lastRoomY(), anchor.room().getZ(), 8);
		}
		horizonView = payload;
	}

	/**
	 * Returns the view node only while the horizon matches the current depth and column and the
	 * player's body is within radius 9.5 of the room center or inside an active inner bridge;
	 * otherwise null. This gates horizon drawing, horizonBounds and skyX.
	 */
	public static BlockPos horizonRoom() {
		Minecraft mc = Minecraft.getInstance();
		if (horizon == null || failed || sceneShader == null || screenShader == null
			|| view == null || view.depth() != horizonAnchor.depth() || !horizonAnchor.contains(view.node())
			|| level != mc.level || mc.player == null) {
			return null;
		}
		Vec3 body = GridGravity.body(mc.player);
		Vec3 offset = body.subtract(Vec3.atCenterOf(view.node()));
		return GridSpace.radius(offset) < 9.5 || activeInnerBridge(body) != null ? view.node() : null;
	}

	/**
	 * Only at depth 1 with an inner route for this same node; returns the first link whose volume
	 * contains the body.
	 */
	private static GridInnerBridges.Link activeInnerBridge(Vec3 body) {
		if (view == null || view.depth() != 1 || innerView == null
			|| !innerView.node().equals(view.node())) {
			return null;
		}
		for (GridInnerBridges.Link link : innerView.links()) {
			if (link.contains(body)) {
				return link;
			}
		}
		return null;
	}

	/**
	 * Runs on every third game tick and emits one dust particle per inner bridge link, drifting up
	 * or down along the link's wall.
	 */
	static void innerMarkers(ClientLevel world) {
		if (view == null || view.depth() != 1 || innerView == null
			|| !innerView.node().equals(view.node())) {
			return;
		}
		long time = world.getGameTime();
		if (time % 3 != 0) {
			return;
		}
		for (GridInnerBridges.Link link : innerView.links()) {
			// Particles rise when this room is the link's lower end and sink otherwise.
			Direction vertical = link.lower().equals(view.node()) ? Direction.UP : Direction.DOWN;
			// time is a multiple of 3 here, so (time % 18) / 6 steps through 0, 0.5 … 2.5, giving
			// vertical offsets from 5.3 to 7.8.
			Vec3 trail = Vec3.atCenterOf(view.node()).relative(link.wall(), 7.14)
				.relative(vertical, 5.3 + (time % 18) / 6.0);
			DustParticleOptions silver = new DustParticleOptions(new Vector3f(0.8f, 0.88f, 0.97f), 0.75f);
			world.addParticle(silver, trail.x, trail.y, trail.z, 0, vertical.getStepY() * 0.04, 0);
		}
	}

	/**
	 * Null whenever horizonRoom is inactive, even if bounds were built earlier.
	 */
	public static HorizonBounds horizonBounds() {
		return horizonRoom() != null ? horizonBounds : null;
	}

	/**
	 * Needs horizonAnchor set, that is, a horizon already built; the given room supplies the
	 * column and the anchor supplies the vertical span.
	 */
	public static boolean terrainVisible(BlockPos start, BlockPos room) {
		return new HorizonBounds(room.getX(), horizonAnchor.room().getY(), horizonAnchor.lastRoomY(),
			room.getZ(), 8).containsSection(start.getX(), start.getY(), start.getZ());
	}

	/**
	 * Maps camera x into the horizon's space by shrinking its distance from the room center by
	 * 3.4^depth; for example, at depth 1 a camera 3.4 blocks east of center maps to 1 block east
	 * of the origin's center.
	 */
	static double skyX(double cameraX) {
		BlockPos room = horizonRoom();
		if (room == null) {
			return cameraX;
		}
		return horizonView.origin().getX() + 0.5 + (cameraX - room.getX() - 0.5) / horizonScale();
	}

	// Each nesting level is 3.4 times larger than the one inside it.
	private static double horizonScale() {
		// For example, depth 2 gives 3.4² = 11.56.
		return Math.pow(3.4, view.depth());
	}

	/**
	 * Requires exactly depth - 1 layers; for example, depth 3 expects 2, and any other count is
	 * dropped. When the count changes, clearOuterLayers also nulls outerView, so the loop rebuilds
	 * every slot.
	 */
	public static void acceptOuterLayers(GridOuterLayersPayload payload) {
		if (view == null && reloadView != null && reloadView.node().equals(payload.node())) {
			reloadOuterView = payload;
			return;
		}
		if (view == null || !view.node().equals(payload.node()) || level != Minecraft.getInstance().level
			|| payload.layers().length != view.depth() - 1) {
			return;
		}
		if (outerLayers.length != payload.layers().length) {
			clearOuterLayers();
			outerLayers = new Scene[payload.layers().length];
		}
		for (int index = 0; index < outerLayers.length; index++) {
			if (outerView == null || !Arrays.equals(outerView.layers()[index], payload.layers()[index])) {
				close(outerLayers[index]);
				outerLayers[index] = Scene.build(payload.layers()[index], 0);
			}
		}
		outerView = payload;
	}

	/**
	 * True only when the forward scene for this exact node is ready and drawable with both shaders
	 * loaded.
	 */
	static boolean showsForward(BlockPos node) {
		return !failed && sceneShader != null && screenShader != null && forward != null && view != null
			&& node.equals(view.node()) && level == Minecraft.getInstance().level;
	}

	/**
	 * Skips other stages and shader-pack shadow passes. Draw order is horizon, enclosing layers,
	 * forward portal faces, then the anchor lattice. All GL state touched is captured first and
	 * restored in finally.
	 */
	static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS || ShaderPackCompat.isShadowPass()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		GridRoomActorRendering.resetIfLevelChanged(mc.level);
		// Replays a pending reload only once both new shaders exist; accept() nulls reloadView, so
		// this runs once.
		if (reloadView != null && sceneShader != null && screenShader != null) {
			accept(reloadView);
		}
		// The level changed since the caches were built, so they are dropped and this frame draws
		// nothing.
		if (level != mc.level) {
			clear();
			return;
		}
		if (mc.player == null || failed || sceneShader == null || screenShader == null) {
			return;
		}
		BlockPos horizonRoom = horizonRoom();
		// Without an active horizon, drawing needs the player inside the view room and at least
		// one forward, reverse or outer scene.
		if (view == null || (horizonRoom == null && (!GridSpace.center(mc.player.blockPosition()).equals(view.node())
			|| (forward == null && reverse == null && outerLayers.length == 0)))) {
			return;
		}
		Vec3 eye = event.getCamera().getPosition();
		// Captures framebuffer bindings, toggles, depth and blend state, shader, textures and
		// colour, because the drawing below changes all of them.
		int read = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int draw = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		ShaderInstance previousShader = RenderSystem.getShader();
		int previousTexture = RenderSystem.getShaderTexture(0);
		int previousDepthTexture = RenderSystem.getShaderTexture(1);
		float[] shaderColor = RenderSystem.getShaderColor().clone();
		Matrix4fStack matrices = RenderSystem.getModelViewStack();
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer viewport = stack.mallocInt(4);
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
			PixelRect canvas = new PixelRect(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
			// A zero-size viewport would make pixel rectangles empty and target sizes invalid, so
			// the frame is skipped.
			if (canvas.empty()) {
				return;
			}
			// Stays null when scissoring was off, which makes Frame.restore turn it off again.
			PixelRect originalScissor = null;
			if (GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)) {
				IntBuffer box = stack.mallocInt(4);
				GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
				originalScissor = new PixelRect(box.get(0), box.get(1), box.get(2), box.get(3));
			}
			Frame frame = new Frame(event, eye, canvas, originalScissor, read, draw);
			// Loads the event's camera matrix so immediate-mode quads drawn by screen() use the
			// level view; it is popped in finally.
			matrices.pushMatrix().set(event.getModelViewMatrix());
			RenderSystem.applyModelViewMatrix();
			try {
				RenderSystem.enableDepthTest();
				RenderSystem.depthFunc(GL11.GL_LEQUAL);
				RenderSystem.disableCull();
				Vec3 anchor = Vec3.atCenterOf(view.node());
				Vec3 body = GridGravity.body(mc.player);
				Vec3 relative = anchor.subtract(eye);
				if (horizonRoom != null) {
					drawHorizon(event, Vec3.atCenterOf(horizonAnchor.room()).subtract(eye));
				}
				// Enclosing layers are drawn when horizon bridge parents exist or the body is
				// within 8.5 of the room center.
				if ((horizonRoom != null && bridgeParents.length > 0)
					|| GridSpace.radius(body.subtract(anchor)) < 8.5) {
					drawEnclosing(frame, relative, horizonRoom != null);
				}
				if (forward != null) {
					// Targets must match the current canvas before any face renders into them.
					ensureTargets(canvas.width, canvas.height);
					drawForward(frame, Vec3.atCenterOf(view.entrance()));
				}
				if (GridRoomActorRendering.sealed(view.node())) {
					GridAnchorRendering.render(Vec3.atCenterOf(view.entrance()).subtract(eye),
						mc.level.getGameTime() % 24000L + event.getPartialTick().getGameTimeDeltaPartialTick(false));
				}
			} catch (RuntimeException error) {
				// Any runtime error disables portal rendering until shaders re-register, so a
				// failing draw is not retried every frame.
				failed = true;
				VelneliaMod.LOGGER.warn("Could not render tesseract portal views", error);
			} finally {
				frame.restore();
				RenderSystem.depthMask(write);
				RenderSystem.depthFunc(depthFunction);
				if (depth) {
					RenderSystem.enableDepthTest();
				} else {
					RenderSystem.disableDepthTest();
				}
				if (cull) {
					RenderSystem.enableCull();
				} else {
					RenderSystem.disableCull();
				}
				if (blend) {
					RenderSystem.enableBlend();
				} else {
					RenderSystem.disableBlend();
				}
				RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
				RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
				// A null previous shader is left alone, so the last shader set here stays bound.
				if (previousShader != null) {
					RenderSystem.setShader(() -> previousShader);
				}
				RenderSystem.setShaderTexture(0, previousTexture);
				RenderSystem.setShaderTexture(1, previousDepthTexture);
				matrices.popMatrix();
				RenderSystem.applyModelViewMatrix();
			}
		}
	}

	/**
	 * Draws the horizon scene at 3.4^depth, opaque pass then translucent pass, followed by the
	 * bridge miniatures at the same scale.
	 */
	private static void drawHorizon(RenderLevelStageEvent event, Vec3 relative) {
		sceneShader.safeGetUniform("ClipPlane").set(0f, 0f, 0f, 1f);
		sceneShader.safeGetUniform("InnerRadius").set(2.5f);
		double scale = horizonScale();
		drawScene(event, horizon, null, relative, scale, false);
		drawScene(event, horizon, null, relative, scale, true);
		GridBridgeRendering.drawHorizon(event, horizonBridges, relative, scale);
	}

	/**
	 * Crossing actors are rebuilt each frame from the interpolation and closed once all faces are
	 * drawn.
	 */
	private static void drawForward(Frame frame, Vec3 anchor) {
		try (VertexBuffer crossingPlayers = bridgeActors()) {
			drawForwardFaces(frame, anchor, crossingPlayers);
		}
	}

	// Renders the nested room into an offscreen target per visible portal face, then composites it through the aperture.
	private static void drawForwardFaces(Frame frame, Vec3 anchor, VertexBuffer crossingPlayers) {
		RenderLevelStageEvent event = frame.event;
		// radius is the distance from the anchor to each portal face plane, opening is the
		// aperture's half-width, and scale equals 1/3.4, the inverse of the factor drawEnclosing
		// uses.
		double radius = 2.5;
		double opening = 1.485;
		double scale = 0.29411764705882354;
		Vec3 localEye = frame.eye.subtract(anchor);
		Vec3 relative = localEye.scale(-1);
		PixelRect target = new PixelRect(0, 0, frame.canvas.width, frame.canvas.height);
		Matrix4f projection = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
		// Number of rooms left past the current depth; it decides where and whether a core is
		// drawn.
		int remaining = view.length() - view.depth();
		int coreKind = coreView != null && coreView.room().equals(view.node()) ? coreView.kind() : 0;
		sceneShader.safeGetUniform("InnerRadius").set(0f);
		for (Direction face : Direction.values()) {
			double toFace = GridPortalGeometry.along(localEye, face) - radius;
			// Skips faces whose plane the eye is not outside of; for example, an eye 3 blocks out
			// along the face gives toFace 0.5, so the face is drawn.
			if (toFace <= 0.005) {
				continue;
			}
			Vec3 tile = anchor.relative(face, radius);
			Direction u = GridPortalGeometry.width(face);
			Direction v = GridPortalGeometry.height(face);
			Vec3 corner = tile.relative(u, -opening).relative(v, -opening);
			Vec3 opposite = tile.relative(u, opening).relative(v, opening);
			// Frustum test on the aperture square, slightly inflated, before any projection work.
			if (!event.getFrustum().isVisible(new AABB(corner, opposite).inflate(0.04))) {
				continue;
			}
			Aperture aperture = new Aperture(relative, face, radius - 0.002, opening);
			// Pixel bounds of the aperture; only this rectangle is cleared, drawn and composited.
			PixelRect area = aperture.project(projection, target);
			if (area.empty()) {
				continue;
			}
			// Scissors to the area, clears it to transparent and binds nearTarget for the nested
			// room.
			startTarget(nearTarget, area);
			// The clip plane is set per face, with its normal opposite the face.
			sceneShader.safeGetUniform("ClipPlane").set(-face.getStepX(), -face.getStepY(), -face.getStepZ(), 8.502f);
			drawScene(event, forward, forwardPlayers, relative, scale, false);
			drawScene(event, innerPreview, crossingPlayers, relative, scale, false);
			if (deeper != null) {
				// Inner aperture scaled down one level: plane at 2.498 × 0.294 ≈ 0.735 and
				// half-width ≈ 0.437.
				Aperture inner = new Aperture(relative, face, 2.498 * scale, opening * scale);
				PixelRect deepArea = inner.project(projection, target).intersect(area);
				if (!deepArea.empty()) {
					// Maps the full-canvas rectangle onto the half-size deep target; for example,
					// x 100 and width 50 on 1920 become x 50 and width 25 on 960.
					startTarget(deepTarget, deepArea.scaled(target.width, target.height,
						deepTarget.viewWidth, deepTarget.viewHeight));
					drawScene(event, deeper, deeperPlayers, relative, scale * scale, false);
					// Core scale shrinks by 0.8 for each room beyond two; for example, remaining 4
					// gives 0.0865 × 0.64 ≈ 0.0554.
					double coreScale = scale * scale * Math.pow(0.8, remaining - 2);
					if (coreKind != 0 && remaining > 2) {
						drawScene(event, corePreview, null, relative, coreScale, false);
					}
					drawActors(event, 2, relative, scale * scale, face);
					drawScene(event, deeper, deeperPlayers, relative, scale * scale, true);
					// All eight brace bits are set when more than two rooms remain; otherwise the
					// deeper scene's detected braces are used.
					int braces = remaining > 2 ? GridCoreRendering.ALL_BRACES : deeper.coreBraces;
					GridCoreRendering.drawPortal(event, relative, coreScale, coreKind, braces);
					// Returns to the near target, composites the deep image inside deepArea, then
					// restores the face's scissor for the remaining near-room drawing.
					nearTarget.bindWrite(true);
					deepArea.apply();
					screen(deepTarget, inner, target);
					area.apply();
				}
			}
			drawActors(event, 1, relative, scale, face);
			drawScene(event, innerPreview, crossingPlayers, relative, scale, true);
			drawScene(event, forward, forwardPlayers, relative, scale, true);
			// When this is the last room before the end, the core sits in the forward room at
			// forward scale with the forward scene's braces.
			if (remaining == 1) {
				GridCoreRendering.drawPortal(event, relative, scale, coreKind, forward.coreBraces);
			}
			if (parasiteView != null && parasiteView.room().equals(view.node())) {
				// The parasite's block offset is raised by 0.15, scaled into forward space, and
				// drawn at 0.77 of that scale as kind 2.
				parasiteView.offset().ifPresent(offset -> GridCoreRendering.drawPortal(
					event, relative.add(Vec3.atLowerCornerOf(offset).add(0, 0.15, 0).scale(scale)),
					scale * 0.77, 2, 0));
			}
			// Restores the main framebuffer, viewport and scissor before compositing this face, so
			// the next face starts from the level's own target.
			frame.restore();
			screen(nearTarget, aperture, frame.canvas);
		}
	}

	/**
	 * Runs an opaque pass then a translucent pass. Each pass draws bridge parents, then outer
	 * layers from largest to smallest, then the reverse scene. Actors are drawn only in the opaque
	 * pass, using negative layer numbers: -1 for reverse and -(i + 2) for outer slot i.
	 */
	private static void drawEnclosing(Frame frame, Vec3 relative, boolean drawBridgeParents) {
		sceneShader.safeGetUniform("ClipPlane").set(0f, 0f, 0f, 1f);
		sceneShader.safeGetUniform("InnerRadius").set(2.515f);
		for (boolean translucent : new boolean[] { false, true }) {
			if (drawBridgeParents) {
				for (int index = 0; index < bridgeParents.length; index++) {
					BlockPos room = horizonAnchor.room().above(index * 64);
					// The current room's parent is skipped when a reverse scene exists, because
					// that scene already draws it.
					if (view.node().equals(room) && reverse != null) {
						continue;
					}
					Vec3 parent = Vec3.atCenterOf(room).subtract(frame.eye);
					drawScene(frame.event, bridgeParents[index], null, parent, 3.4, translucent);
				}
			}
			for (int index = outerLayers.length - 1; index >= 0; index--) {
				// Slot 0 draws at 3.4² = 11.56 and slot 1 at about 39.3.
				double scale = Math.pow(3.4, index + 2);
				drawScene(frame.event, outerLayers[index], null, relative, scale, translucent);
			}
			drawScene(frame.event, reverse, reversePlayers, relative, 3.4, translucent);
			if (!translucent) {
				for (int index = outerLayers.length - 1; index >= 0; index--) {
					drawActors(frame.event, -index - 2, relative, Math.pow(3.4, index + 2), null);
				}
				drawActors(frame.event, -1, relative, 3.4, null);
			}
		}
	}

	/**
	 * Layer numbering matches the scenes: 1 is forward, 2 is deeper, and negatives are the
	 * enclosing layers.
	 */
	private static void drawActors(RenderLevelStageEvent event, int layer, Vec3 relative,
		double scale, Direction face) {
		GridRoomActorRendering.render(view.node(), layer, relative, scale,
			event.getPartialTick().getGameTimeDeltaPartialTick(false), face);
	}

	/**
	 * Places the scene at camera-relative offset relative, scaled uniformly. The opaque pass
	 * writes depth without blending; the translucent pass blends without depth writes, drawing
	 * avatars with culling off on the white texture, then sorted glass. The depth mask is restored
	 * to true on return.
	 */
	private static void drawScene(RenderLevelStageEvent event, Scene scene, VertexBuffer actors,
		Vec3 relative, double scale, boolean translucent) {
		if (scene == null) {
			return;
		}
		Matrix4f viewMatrix = new Matrix4f(event.getModelViewMatrix())
			.translate((float) relative.x, (float) relative.y, (float) relative.z)
			.scale((float) scale);
		// Set on every call, because the translucent pass switches texture 0 to the avatar
		// texture.
		RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
		RenderSystem.enableCull();
		sceneShader.safeGetUniform("TranslucentPass").set(translucent ? 1 : 0);
		if (!translucent) {
			RenderSystem.depthMask(true);
			RenderSystem.disableBlend();
			drawMesh(scene.opaque, viewMatrix, event.getProjectionMatrix());
			return;
		}
		RenderSystem.enableBlend();
		RenderSystem.depthMask(false);
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
			GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
			GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		if (actors != null) {
			RenderSystem.disableCull();
			RenderSystem.setShaderTexture(0, id("textures/stasis_white.png"));
			drawMesh(actors, viewMatrix, event.getProjectionMatrix());
			RenderSystem.enableCull();
		}
		RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
		if (scene.glass != null) {
			// The eye in scene-local units is -relative / scale, and scales below 0.6 use the
			// looser resort threshold.
			drawMesh(scene.glass.sorted(relative.scale(-1.0 / scale), scale < 0.6), viewMatrix,
				event.getProjectionMatrix());
		}
		RenderSystem.depthMask(true);
	}

	/**
	 * Null meshes are skipped; the buffer is unbound even if the draw throws.
	 */
	private static void drawMesh(VertexBuffer mesh, Matrix4f viewMatrix, Matrix4f projection) {
		if (mesh == null) {
			return;
		}
		mesh.bind();
		try {
			mesh.drawWithShader(viewMatrix, projection, sceneShader);
		} finally {
			VertexBuffer.unbind();
		}
	}

	/**
	 * Composites the target over the aperture in two passes: the first writes colour and depth
	 * without blending, and the second adds the source over the destination weighted by one minus
	 * source alpha, without depth writes. ViewportScale is target size over canvas size; for
	 * example, the 960-wide deep target on a 1920 canvas gives 0.5.
	 */
	private static void screen(RenderTarget texture, Aperture aperture, PixelRect canvas) {
		RenderSystem.disableBlend();
		RenderSystem.disableCull();
		RenderSystem.depthMask(true);
		RenderSystem.setShader(() -> screenShader);
		screenShader.safeGetUniform("ViewportOrigin").set(canvas.x, canvas.y);
		screenShader.safeGetUniform("ViewportScale").set((float) texture.viewWidth / canvas.width,
			(float) texture.viewHeight / canvas.height);
		RenderSystem.setShaderTexture(0, texture.getColorTextureId());
		RenderSystem.setShaderTexture(1, texture.getDepthTextureId());
		screenShader.safeGetUniform("OpaquePass").set(1);
		drawAperture(aperture);
		RenderSystem.enableBlend();
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
			GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
			GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		RenderSystem.depthMask(false);
		screenShader.safeGetUniform("OpaquePass").set(0);
		drawAperture(aperture);
		RenderSystem.depthMask(true);
	}

	private static void drawAperture(Aperture aperture) {
		// Builds an immediate quad from the four camera-relative aperture corners, drawn with the
		// screen shader bound by screen().
		BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
		for (Vec3 p : aperture.vertices()) {
			vertex(quad, p);
		}
		BufferUploader.drawWithShader(quad.buildOrThrow());
	}

	private static void vertex(BufferBuilder quad, Vec3 pos) {
		quad.addVertex((float) pos.x, (float) pos.y, (float) pos.z);
	}

	/**
	 * The near target matches the canvas; the deep target is half size rounded up with a minimum
	 * of 1, for example 1921×1081 becomes 961×541, and it is created only when a deeper scene
	 * exists.
	 */
	private static void ensureTargets(int width, int height) {
		if (nearTarget == null) {
			nearTarget = target(width, height);
		} else if (nearTarget.viewWidth != width || nearTarget.viewHeight != height) {
			nearTarget.resize(width, height, Minecraft.ON_OSX);
		}
		if (deeper != null) {
			int w = Math.max(1, (width + 1) / 2);
			int h = Math.max(1, (height + 1) / 2);
			if (deepTarget == null) {
				deepTarget = target(w, h);
			} else if (deepTarget.viewWidth != w || deepTarget.viewHeight != h) {
				deepTarget.resize(w, h, Minecraft.ON_OSX);
			}
		}
	}

	private static RenderTarget target(int width, int height) {
		// Has a depth attachment, uses nearest filtering and clears to transparent, so uncovered
		// pixels composite as empty.
		TextureTarget target = new TextureTarget(width, height, true, Minecraft.ON_OSX);
		target.setFilterMode(GL11.GL_NEAREST);
		target.setClearColor(0f, 0f, 0f, 0f);
		return target;
	}

	private static void startTarget(RenderTarget target, PixelRect area) {
		// The scissor is set before the clear so only the area is wiped, and depth writes are
		// enabled because a depth clear honours the depth mask.
		area.apply();
		RenderSystem.depthMask(true);
		target.clear(Minecraft.ON_OSX);
		target.bindWrite(true);
	}

	/**
	 * Releases every scene and avatar buffer and nulls the payloads; reload fields, shaders,
	 * targets and parasiteView are left as they are.
	 */
	private static void clear() {
		view = null;
		level = null;
		eyeSites = Set.of();
		clearHorizon();
		clearOuterLayers();
		clearInnerView();
		close(corePreview);
		corePreview = null;
		coreView = null;
		close(forward);
		close(reverse);
		close(deeper);
		close(forwardPlayers);
		close(reversePlayers);
		close(deeperPlayers);
		deeper = reverse = forward = null;
		deeperPlayers = reversePlayers = forwardPlayers = null;
	}

	private static void clearHorizon() {
		close(horizon);
		close(horizonBridges);
		for (Scene parent : bridgeParents) {
			close(parent);
		}
		bridgeParents = new Scene[0];
		horizon = null;
		horizonBridges = null;
		// horizonView is nulled too, so callers that rebuild the horizon keep their own copy
		// first.
		horizonView = null;
		horizonAnchor = null;
		horizonBounds = null;
	}

	private static void clearInnerView() {
		close(innerPreview);
		innerPreview = null;
		innerView = null;
		// Resets the interpolation source so the next actor list appears without a blend.
		previousActors = new int[0];
	}

	private static void clearOuterLayers() {
		for (Scene layer : outerLayers) {
			close(layer);
		}
		outerLayers = new Scene[0];
		outerView = null;
	}

	private static void close(Scene scene) {
		if (scene == null) {
			return;
		}
		if (scene.opaque != null) {
			scene.opaque.close();
		}
		if (scene.glass != null) {
			// A glass mesh owns its own buffer, so closing a scene frees both of its GPU buffers.
			scene.glass.buffer.close();
		}
	}

	private static void close(VertexBuffer buffer) {
		if (buffer != null) {
			buffer.close();
		}
	}

	/**
	 * Six boxes per avatar; each row is a center x, y, z followed by half-extents x, y, z, in
	 * blocks, before the avatar's gravity and yaw rotations.
	 */
	private static final float[][] AVATAR = {
		{0f, 0.65f, 0f, 0.23f, 0.23f, 0.23f},
		{0f, 0.08f, 0f, 0.21f, 0.33f, 0.13f},
		{-0.3f, 0.08f, 0f, 0.08f, 0.33f, 0.1f},
		{0.3f, 0.08f, 0f, 0.08f, 0.33f, 0.1f},
		{-0.11f, -0.55f, 0f, 0.1f, 0.34f, 0.11f},
		{0.11f, -0.55f, 0f, 0.1f, 0.34f, 0.11f}
	};

	// Each entry is five ints: x, y, z in 1/256 block, yaw in 1/16 degree, gravity direction.
	private static VertexBuffer avatars(int[] positions, boolean warm) {
		// Without records no buffer is made; a trailing partial record is ignored by the i + 4
		// bound.
		if (positions.length == 0) {
			return null;
		}
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
			DefaultVertexFormat.POSITION_TEX_COLOR);
		for (int i = 0; i + 4 < positions.length; i += 5) {
			// Position is stored in 1/256 block and yaw in sixteenths of a degree, so 512 is 2
			// blocks and 1440 is 90°, applied negated after aligning to the gravity direction.
			Matrix4f transform = new Matrix4f()
				.translate(positions[i] / 256f, positions[i + 1] / 256f, positions[i + 2] / 256f)
				.rotate(GridGravity.alignment(Direction.from3DDataValue(positions[i + 4])))
				.rotateY((float) Math.toRadians(-positions[i + 3] / 16f));
			for (float[] part : AVATAR) {
				for (Direction side : Direction.values()) {
					Vec3 size = new Vec3(part[3], part[4], part[5]);
					Direction u = GridPortalGeometry.width(side);
					Direction v = GridPortalGeometry.height(side);
					// The face center sits one half-extent out along the side's axis; the corners
					// span ± the half-extents along that face's width and height directions.
					Vec3 center = new Vec3(part[0], part[1], part[2]).relative(side,
						side.getAxis().choose(size.x, size.y, size.z));
					double w = u.getAxis().choose(size.x, size.y, size.z);
					double h = v.getAxis().choose(size.x, size.y, size.z);
					for (Vec3 corner : List.of(center.relative(u, -w).relative(v, -h),
						center.relative(u, w).relative(v, -h), center.relative(u, w).relative(v, h),
						center.relative(u, -w).relative(v, h))) {
						Vector3f p = transform.transformPosition(corner.toVector3f());
						// A fixed UV at 0.5 samples one texel of the bound texture; bottom faces
						// get lower alpha than the others.
						buffer.addVertex(p.x, p.y, p.z).setUv(0.5f, 0.5f)
							.setColor(warm ? 255 : 107, warm ? 194 : 210, warm ? 105 : 255,
								side == Direction.DOWN ? 130 : 186);
					}
				}
			}
		}
		return upload(buffer);
	}

	private static VertexBuffer upload(BufferBuilder builder) {
		// build() gives null when no vertices were added, which produces no buffer.
		MeshData data = builder.build();
		if (data == null) {
			return null;
		}
		return upload(data);
	}

	private static VertexBuffer upload(MeshData data) {
		// STATIC upload; the returned buffer belongs to the caller, which must close it.
		VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
		buffer.bind();
		buffer.upload(data);
		VertexBuffer.unbind();
		return buffer;
	}

	private static ResourceLocation id(String name) {
		return ResourceLocation.fromNamespaceAndPath("velnelia", name);
	}

	/**
	 * Equality on all four fields is the horizon cache key; rooms are stacked 64 blocks apart, so
	 * room y 32 with 3 rooms gives a last room y of 160.
	 */
	private record HorizonAnchor(BlockPos origin, BlockPos room, int depth, int rooms) {
		int lastRoomY() {
			return room.getY() + (rooms - 1) * 64;
		}

		boolean contains(BlockPos node) {
			// Checks the same x and z column and a y within the stacked span.
			return node.getX() == room.getX() && node.getZ() == room.getZ()
				&& node.getY() >= room.getY() && node.getY() <= lastRoomY();
		}
	}

	/**
	 * Holds the level's framebuffer bindings, viewport and scissor; restore() is called after each
	 * portal face and again in finally.
	 */
	private record Frame(RenderLevelStageEvent event, Vec3 eye, PixelRect canvas, PixelRect scissor,
		int read, int draw) {
		void restore() {
			GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			RenderSystem.viewport(canvas.x, canvas.y, canvas.width, canvas.height);
			if (scissor == null) {
				GlStateManager._disableScissorTest();
			} else {
				scissor.apply();
			}
		}
	}

	/**
	 * A rectangle in GL window coordinates, with its origin at the bottom-left.
	 */
	private record PixelRect(int x, int y, int width, int height) {
		/**
		 * Floors the left and bottom edges and ceils the right and top so the result still covers
		 * the source; for example, x 101 and width 50 from 1920 to 960 gives x 50 and width 26.
		 */
		PixelRect scaled(int fromWidth, int fromHeight, int toWidth, int toHeight) {
			int left = x * toWidth / fromWidth;
			int bottom = y * toHeight / fromHeight;
			int right = (int) Math.ceil((double) (x + width) * toWidth / fromWidth);
			int top = (int) Math.ceil((double) (y + height) * toHeight / fromHeight);
			return new PixelRect(left, bottom, right - left, top - bottom);
		}

		boolean empty() {
			return width <= 0 || height <= 0;
		}

		/**
		 * Disjoint rectangles yield a zero or negative size, which empty() reports.
		 */
		PixelRect intersect(PixelRect other) {
			int left = Math.max(x, other.x);
			int bottom = Math.max(y, other.y);
			return new PixelRect(left, bottom, Math.min(x + width, other.x + other.width) - left,
				Math.min(y + height, other.y + other.height) - bottom);
		}

		void apply() {
			GlStateManager._enableScissorTest();
			GlStateManager._scissorBox(x, y, width, height);
		}
	}

	/**
	 * A square of half-width opening on the plane at radius from anchor along face; anchor is
	 * camera-relative.
	 */
	private record Aperture(Vec3 anchor, Direction face, double radius, double opening) {
		List<Vec3> vertices() {
			Vec3 plane = anchor.relative(face, radius);
			Direction u = GridPortalGeometry.width(face);
			Direction v = GridPortalGeometry.height(face);
			return List.of(plane.relative(u, -opening).relative(v, -opening),
				plane.relative(u, opening).relative(v, -opening),
				plane.relative(u, opening).relative(v, opening),
				plane.relative(u, -opening).relative(v, opening));
		}

		// Screen-space bounds of the aperture with a small margin; falls back to the whole target if it crosses the eye plane.
		PixelRect project(Matrix4f projection, PixelRect target) {
			// Extremes start inverted so the first vertex sets them.
			double minX = 1;
			double minY = 1;
			double maxX = -1;
			double maxY = -1;
			for (Vec3 vertex : vertices()) {
				Vector4f clip = projection.transform(new Vector4f((float) vertex.x, (float) vertex.y,
					(float) vertex.z, 1));
				if (clip.w <= 0.0001f) {
					// A vertex at or behind the eye makes the projection unusable, so the whole
					// target is used instead.
					return target;
				}
				minX = Math.min(minX, clip.x / clip.w);
				minY = Math.min(minY, clip.y / clip.w);
				maxX = Math.max(maxX, clip.x / clip.w);
				maxY = Math.max(maxY, clip.y / clip.w);
			}
			// NDC to pixels as (1 + ndc) × size / 2, clamped to the screen and widened by 2
			// pixels; for example, ndc -0.5 on width 1920 gives 480 - 2 = 478.
			int left = (int) Math.floor((1 + Math.max(-1, minX)) * target.width / 2.0) - 2;
			int bottom = (int) Math.floor((1 + Math.max(-1, minY)) * target.height / 2.0) - 2;
			int right = (int) Math.ceil((1 + Math.min(1, maxX)) * target.width / 2.0) + 2;
			int top = (int) Math.ceil((1 + Math.min(1, maxY)) * target.height / 2.0) + 2;
			return target.intersect(new PixelRect(left, bottom, right - left, top - bottom));
		}
	}

	/**
	 * A translucent vertex buffer together with the sort state needed to re-sort its quads as the
	 * eye moves.
	 */
	private static final class GlassMesh {
		private final VertexBuffer buffer;
		private final MeshData.SortState order;
		private Vec3 sortedAt;

		private GlassMesh(VertexBuffer buffer, MeshData.SortState order) {
			this.buffer = buffer;
			this.order = order;
		}

		static GlassMesh build(MeshData mesh) {
			try (ByteBufferBuilder indices = new ByteBufferBuilder(8192)) {
				// The initial order is sorted from the scene origin; the returned state lets later
				// calls re-sort without the vertex data.
				MeshData.SortState order = mesh.sortQuads(indices, VertexSorting.byDistance(0f, 0f, 0f));
				return new GlassMesh(upload(mesh), order);
			}
		}

		// Re-sorts the translucent quads only once the eye has moved far enough since the last sort.
		VertexBuffer sorted(Vec3 eye, boolean distant) {
			// Thresholds are squared distances in scene units, 0.05 blocks close up and 0.4 when
			// distant; without a sort state the upload order is kept.
			if (order == null || (sortedAt != null && sortedAt.distanceToSqr(eye) < (distant ? 0.16 : 0.0025))) {
				return buffer;
			}
			try (ByteBufferBuilder indices = new ByteBufferBuilder(8192)) {
				ByteBufferBuilder.Result sorted = order.buildSortedIndexBuffer(indices,
					VertexSorting.byDistance(eye.toVector3f()));
				if (sorted != null) {
					buffer.bind();
					try {
						buffer.uploadIndexBuffer(sorted);
					} finally {
						VertexBuffer.unbind();
					}
				}
			}
			// Recorded even when no index buffer was produced, so the same eye is not retried.
			sortedAt = eye;
			return buffer;
		}
	}

	/**
	 * Either mesh may be null; bit n of coreBraces is set when corner n around a core at the
	 * origin holds a brace.
	 */
	private record Scene(VertexBuffer opaque, GlassMesh glass, int coreBraces) {
		/**
		 * Pairs of packed position and block state id; an empty array gives no scene, and a
		 * repeated position keeps its last state.
		 */
		static Scene build(int[] data, int miniatures) {
			if (data.length == 0) {
				return null;
			}
			Map<BlockPos, BlockState> states = new HashMap<>();
			for (int i = 0; i + 1 < data.length; i += 2) {
				states.put(GridPortalGeometry.unpack(data[i]), Block.stateById(data[i + 1]));
			}
			return build(states, miniatures);
		}

		/**
		 * Opaque blocks plus miniatures go into one mesh and translucent blocks into a separate
		 * glass mesh.
		 */
		static Scene build(Map<BlockPos, BlockState> states, int miniatures) {
			MeshData solids = mesh(states, false, miniatures);
			VertexBuffer opaque = solids == null ? null : upload(solids);
			MeshData glazing = mesh(states, true, 0);
			int braces = 0;
			// Braces are detected only when the origin holds a core block.
			if (states.containsKey(BlockPos.ZERO) && GridBlocks.coreKind(states.get(BlockPos.ZERO)) != 0) {
				for (int corner = 0; corner < 8; corner++) {
					BlockState state = states.get(GridCoreRendering.brace(corner, GridCoreRendering.BRACE_DISTANCE));
					if (state != null && GridCoreRendering.isBrace(state)) {
						braces |= 1 << corner;
					}
				}
			}
			return new Scene(opaque, glazing == null ? null : GlassMesh.build(glazing), braces);
		}

		/**
		 * Emits the quads of blocks in the requested pass, skipping faces hidden by occluding
		 * neighbours or, for glass, by the same block. The random source is reseeded before every
		 * quad query so rebuilds give identical geometry. Returns null when nothing was emitted.
		 */
		private static MeshData mesh(Map<BlockPos, BlockState> states, boolean transparent,
		int miniatures) {
			BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
			BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
				DefaultVertexFormat.POSITION_TEX_COLOR);
			RandomSource random = RandomSource.create(0L);
			states.forEach((pos, state) -> {
				BakedModel model = blocks.getBlockModel(state);
				random.setSeed(42L);
				// A block belongs to the glass pass exactly when its model uses the translucent
				// render type.
				boolean isGlass = model.getRenderTypes(state, random, ModelData.EMPTY)
					.contains(RenderType.translucent());
				if (transparent != isGlass) {
					return;
				}
				for (Direction face : Direction.values()) {
					BlockState other = states.get(pos.relative(face));
					if (other != null && (other.canOcclude()
						|| (isGlass && other.is(state.getBlock())))) {
						continue;
					}
					random.setSeed(42L);
					append(builder, model.getQuads(state, face, random), pos.getX(), pos.getY(), pos.getZ(),
						1f);
				}
				random.setSeed(42L);
				// Quads with no face direction are never culled.
				append(builder, model.getQuads(state, null, random), pos.getX(), pos.getY(), pos.getZ(), 1f);
			});
			// Shrinking copies of the frame lattice stand in for the rooms nested further in.
			if (miniatures > 0) {
				// Miniatures are added only when the frame block sits at the scene corner (-8, -8,
				// -8).
				BlockState rim = states.get(new BlockPos(-8, -8, -8));
				if (rim != null && rim.is(GridBlocks.FRAME.get())) {
					for (int depth = 0; depth < miniatures; depth++) {
						// Scales are 0.38, 0.228, 0.137 …; since == binds tighter than ^, REVERSED
						// is flipped on even depths and kept on odd ones.
						float scale = 0.38f * (float) Math.pow(0.6, depth);
						BlockState state = rim.setValue(GridFrameBlock.REVERSED,
							rim.getValue(GridFrameBlock.REVERSED) ^ depth % 2 == 0);
						BakedModel model = blocks.getBlockModel(state);
						for (BlockPos cell : BlockPos.betweenClosed(-3, -3, -3, 3, 3, 3)) {
							// Keeps only cells with two or three coordinates at ±3, the edges and
							// corners of a 7×7×7 cube: 12 × 5 + 8 = 68 cells.
							int faces = (Math.abs(cell.getX()) == 3 ? 1 : 0)
								+ (Math.abs(cell.getY()) == 3 ? 1 : 0)
								+ (Math.abs(cell.getZ()) == 3 ? 1 : 0);
							if (faces < 2) {
								continue;
							}
							for (Direction dir : Direction.values()) {
								random.setSeed(42L);
								append(builder, model.getQuads(state, dir, random),
									cell.getX() * scale, cell.getY() * scale, cell.getZ() * scale, scale);
							}
						}
					}
				}
			}
			// null when neither blocks nor miniatures produced quads.
			return builder.build();
		}

		/**
		 * Reads position from ints 0–2 and UV from ints 4–5 of each vertex, with stride = ints per
		 * vertex; positions are shifted by -0.5 so each block is centered on its coordinate, then
		 * scaled. Brightness is a fixed shade chosen by the quad's direction.
		 */
		private static void append(BufferBuilder buffer, List<BakedQuad> quads, float x, float y, float z,
		float scale) {
			for (BakedQuad quad : quads) {
				int[] data = quad.getVertices();
				int stride = data.length / 4;
				int brightness = switch (quad.getDirection()) {
					case UP -> 255;
					case DOWN -> 176;
					case NORTH, SOUTH -> 220;
					default -> 196;
				};
				for (int n = 0; n < 4; n++) {
					int offset = n * stride;
					buffer.addVertex(x + (Float.intBitsToFloat(data[offset]) - 0.5f) * scale,
							y + (Float.intBitsToFloat(data[offset + 1]) - 0.5f) * scale,
							z + (Float.intBitsToFloat(data[offset + 2]) - 0.5f) * scale)
						.setUv(Float.intBitsToFloat(data[offset + 4]),
							Float.intBitsToFloat(data[offset + 5]))
						.setColor(brightness, brightness, brightness, 255);
				}
			}
		}
	}
}
