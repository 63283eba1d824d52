/*
 * Draws translucent glass overlays for phased time-bridge blocks lying between grid nodes, plus
 * tall tiled miniature bridges inside nodes, at the after-block-entities render stage. Each frame,
 * render re-plans the decks and miniatures only when the camera's grid center or range changes. It
 * then bakes missing meshes into static vertex buffers, at most eight per frame, and draws them
 * relative to the camera. Baked buffers live in two access-ordered maps that evict the least
 * recently used entry past a size cap. They are closed on block or chunk changes, on a level
 * change and on shader reload. bakeMiniatures and drawHorizon let other renderers bake and draw
 * the same miniatures through a projected matrix.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBridgeBlock;
import com.velnelia.tesseract.GridBridges;
import com.velnelia.tesseract.GridInnerBridges;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders the phased bridge decks between grid nodes and the miniature
 * bridges inside the nodes. Meshes are baked lazily, a few per frame, and
 * cached until the blocks they cover change.
 */
final class GridBridgeRendering {
    /**
     * Edge of one miniature tile in blocks; a miniature is three tiles wide (15/17) and one tile
     * deep.
     */
    private static final double TILE = 5.0 / 17.0;
    private static final double MINIATURE_LENGTH = 59.0;
    /**
     * Tile rows up a miniature face: 59 / (5/17) = 200.6, rounded to 201.
     */
    private static final int ROWS = (int) Math.round(MINIATURE_LENGTH / TILE);

    /**
     * Stays null until registration succeeds; while null, render skips miniatures and drawHorizon
     * returns at once.
     */
    private static ShaderInstance miniatureShader;

    private GridBridgeRendering() {}

    static void registerShaders(RegisterShadersEvent event) {
        // A reload invalidates every baked buffer as well as the shader, so the caches are closed
        // before the new shader arrives through the callback.
        clearMeshes();
        miniatureShader = null;
        try {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("velnelia", "grid_bridge_tiles");
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), id, DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> miniatureShader = shader
            );
        } catch (IOException error) {
            // On failure the shader stays null and only the decks keep rendering.
            VelneliaMod.LOGGER.warn("Could not load the miniature tesseract bridge shader", error);
        }
    }

    /**
     * first and last are eastward block offsets from plane that bound the deck columns; width is
     * the direction the deck spans across; bounds enclose the deck for culling and invalidation.
     */
    private record Deck(GridBridges.Link link, BlockPos plane, int first, int last, Direction width, AABB bounds) {}
    private record Miniature(GridInnerBridges.Link link, AABB bounds) {}

    /**
     * The past/future flag is part of the key, so both texture variants of one deck are cached
     * side by side and turning round discards neither.
     */
    private record MeshKey(Deck deck, boolean future) {}

    /**
     * Access-ordered maps (third constructor argument true): each get or put moves an entry to the
     * end, so pollFirstEntry removes the least recently used buffer. A value is null when a deck
     * had no tiles to draw; keeping that null stops the deck being re-baked every frame.
     */
    private static final LinkedHashMap<MeshKey, VertexBuffer> DECKS = new LinkedHashMap<>(16, 0.75f, true);
    private static final LinkedHashMap<GridInnerBridges.Link, VertexBuffer> MINIATURES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * plan replaces these lists whole and never changes them in place.
     */
    private static List<Deck> decks = List.of();
    private static List<Miniature> miniatures = List.of();
    /** Whether the camera last faced east (future decks) rather than west (past decks). */
    private static boolean future = true;
    /**
     * Level the caches belong to; change events from any other level are ignored.
     */
    private static ClientLevel world;
    /**
     * Last planned center and range; plan does nothing while both are unchanged, and clearMeshes
     * nulls the center to force a new plan.
     */
    private static BlockPos plannedCenter;
    private static int plannedRange;

    /** A block changed: drop the deck meshes that contain it. */
    static void blockChanged(ClientLevel level, BlockPos pos) {
        if (world != level) return;
        // Only deck buffers whose bounds contain the block's center are closed and removed, to be
        // baked again on a later frame; miniature buffers are untouched.
        DECKS.entrySet().removeIf(entry -> {
            if (!entry.getKey().deck().bounds().contains(Vec3.atCenterOf(pos))) return false;
            close(entry.getValue());
            return true;
        });
    }

    /** A chunk changed: drop the deck meshes overlapping it. */
    static void chunkChanged(ClientLevel level, ChunkPos chunk) {
        if (world != level) return;
        DECKS.entrySet().removeIf(entry -> {
            AABB b = entry.getKey().deck().bounds();
            // Bounds use continuous coordinates while getMaxBlock gives the chunk's last block, so
            // +1 reaches the chunk's far edge. Example: chunk x 32 to 47 spans 32.0 to 48.0, so a
            // deck with minX 48.0 still counts as overlapping and is dropped.
            if (b.maxX < chunk.getMinBlockX() || b.minX > chunk.getMaxBlockX() + 1 || b.maxZ < chunk.getMinBlockZ() || b.minZ > chunk.getMaxBlockZ() + 1) {
                return false;
            }
            close(entry.getValue());
            return true;
        });
    }

    private static void close(VertexBuffer buffer) {
        // Tolerates the null entries cached for empty decks.
        if (buffer != null) buffer.close();
    }

    /**
     * Closes every GPU buffer before clearing, and nulls plannedCenter so the next render plans
     * again.
     */
    private static void clearMeshes() {
        DECKS.values().forEach(GridBridgeRendering::close);
        MINIATURES.values().forEach(GridBridgeRendering::close);
        DECKS.clear();
        MINIATURES.clear();
        decks = List.of();
        miniatures = List.of();
        plannedCenter = null;
    }

    /** Collects the bridge decks and miniatures within range of the center node. */
    private static void plan(BlockPos center, int range) {
        // Early exit, because planning queries GridBridges and GridInnerBridges for every node in
        // range.
        if (center.equals(plannedCenter) && range == plannedRange) return;
        plannedCenter = center;
        plannedRange = range;
        // Nodes sit every 64 blocks; the vertical scan covers range+1 steps each way, clamped to
        // -448 and 512. Example: center y 0 and range 3 give y from -256 to 256 in nine steps.
        int baseY = Math.max(-448, center.getY() - (range + 1) * 64);
        int topY = Math.min(512, center.getY() + (range + 1) * 64);
        ArrayList<Deck> nextDecks = new ArrayList<>();
        ArrayList<Miniature> nextMiniatures = new ArrayList<>();
        // x starts one column further west because each node reports only its eastward link, so
        // the node at -range-1 supplies the deck reaching into the westmost column. Miniatures
        // belong to their own node, so that extra column is excluded below.
        for (int x = -range - 1; x <= range; x++) {
            for (int z = -range; z <= range; z++) {
                for (int y = baseY; y <= topY; y += 64) {
                    BlockPos node = center.offset(x * 64, 0, z * 64).atY(y);
                    GridBridges.Link bridge = GridBridges.link(node, Direction.EAST);
                    if (bridge != null) {
                        BlockPos plane = node.relative(bridge.support(), Math.abs(bridge.plane()));
                        // Deck columns run from just past the start node's x radius to just before
                        // the end node's. Example: radii 5 and 7 give first 6 and last 56, which
                        // is 51 columns of three tiles each.
                        int first = GridSpace.layout(node).xRadius() + 1;
                        int last = 64 - GridSpace.layout(bridge.end()).xRadius() - 1;
                        Direction width = bridge.widthAxis() == Direction.Axis.Y ? Direction.UP : Direction.SOUTH;
                        nextDecks.add(new Deck(bridge, plane, first, last, width,
                                AABB.encapsulatingFullBlocks(plane.east(first), plane.east(last)).inflate(1.25)));
                    }
                    GridInnerBridges.Link inner = x < -range ? null : GridInnerBridges.planned(node);
                    if (inner != null) {
                        Vec3 base = miniatureBase(inner);
                        // The box rises 59 blocks from the base and is padded 0.6 to hold the 0.44
                        // half-width and the one-tile depth.
                        nextMiniatures.add(new Miniature(inner, new AABB(base, base.add(0.0, MINIATURE_LENGTH, 0.0))
                                .inflate(0.6)));
                    }
                }
            }
        }
        decks = nextDecks;
        miniatures = nextMiniatures;
    }

    static void render(RenderLevelStageEvent event) {
        // Shader-pack shadow passes are skipped.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || ShaderPackCompat.isShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        // A new or absent level invalidates all buffers, which belong to the previous level.
        if (world != mc.level) {
            clearMeshes();
            world = mc.level;
        }
        if (world == null || !world.dimension().equals(GridSpace.DIMENSION)) return;
        // Nothing is drawn while the camera is inside a horizon room.
        if (GridPortalRendering.horizonRoom() != null) return;
        // Looking east shows the future decks, west the past ones; a gaze
        // close to north or south keeps the previous choice.
        float east = event.getCamera().getLookVector().x();
        // Example: a look-vector x of 0.01 keeps the last choice, 0.2 selects future and -0.2
        // past.
        if (Math.abs(east) > 0.015f) future = east > 0;
        Vec3 eye = event.getCamera().getPosition();
        // Render distance in chunks becomes blocks, then node steps rounded up. Example: 12 chunks
        // is 192 blocks, and (192+63)/64 = 3.
        int range = (mc.options.getEffectiveRenderDistance() * 16 + 63) / 64;
        plan(GridSpace.center(event.getCamera().getBlockPosition()), range);
        // The budget is shared by decks and miniatures; visible meshes over budget are not drawn
        // until a later frame bakes them.
        int uploads = 0;
        configureBlend();
        // Decks are drawn with face culling off so each quad shows from both sides;
        // configureMiniatures turns culling back on.
        RenderSystem.disableCull();
        try {
            for (Deck deck : decks) {
                if (!event.getFrustum().isVisible(deck.bounds())) continue;
                MeshKey key = new MeshKey(deck, future);
                if (!DECKS.containsKey(key)) {
                    if (uploads >= 8) continue;
                    DECKS.put(key, bakeDeck(mc, deck, future));
                    // The new entry is the most recently used, so the evicted buffer is always an
                    // older one.
                    if (DECKS.size() > 512) close(DECKS.pollFirstEntry().getValue());
                    uploads++;
                }
                // This get also refreshes the entry's place in the access order.
                VertexBuffer buffer = DECKS.get(key);
                if (buffer == null) continue;
                // Deck meshes are built relative to the link start's center, so translating by
                // start minus eye keeps vertex values small before float conversion.
                draw(event, buffer, Vec3.atCenterOf(deck.link().start()).subtract(eye),
                        GameRenderer.getPositionTexColorShader(), 1);
            }
            // A return inside the try still runs the finally that restores render state.
            if (miniatureShader == null) return;
            configureMiniatures(false);
            for (Miniature miniature : miniatures) {
                GridInnerBridges.Link link = miniature.link();
                // Skipped when the lower node's chunk isn't loaded or GridPortalRendering.eyeSite
                // holds for either end.
                if (!event.getFrustum().isVisible(miniature.bounds()) || !world.hasChunkAt(link.lower())
                        || GridPortalRendering.eyeSite(link.lower()) || GridPortalRendering.eyeSite(link.upper())) continue;
                VertexBuffer buffer = MINIATURES.get(link);
                if (buffer == null) {
                    if (uploads >= 8) continue;
                    // Baked around link.lower(), matching the translation passed to draw below.
                    buffer = bakeMiniatures(List.of(link), link.lower());
                    MINIATURES.put(link, buffer);
                    if (MINIATURES.size() > 384) close(MINIATURES.pollFirstEntry().getValue());
                    uploads++;
                }
                draw(event, buffer, Vec3.atCenterOf(link.lower()).subtract(eye), miniatureShader, 1);
            }
        } finally {
            restoreBlend();
        }
    }

    private static VertexBuffer bakeDeck(Minecraft mc, Deck deck, boolean future) {
        Function<ResourceLocation, TextureAtlasSprite> atlas = mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite intact = atlas.apply(texture(future ? "future_bridge_glass" : "past_bridge_glass"));
        TextureAtlasSprite cracked = atlas.apply(texture(future ? "future_bridge_cracked" : "past_bridge_cracked"));
        Vec3 origin = Vec3.atCenterOf(deck.link().start());
        var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int dx = deck.first(); dx <= deck.last(); dx++) {
            for (int offset = -1; offset <= 1; offset++) {
                BlockPos tile = deck.plane().east(dx).relative(deck.width(), offset);
                if (!world.hasChunkAt(tile)) continue;
                BlockState state = world.getBlockState(tile);
                // Only phased TIME_BRIDGE blocks are drawn; stage 2 is skipped and stage 1 takes
                // the cracked sprite.
                if (!state.is(GridBlocks.TIME_BRIDGE.get()) || !state.getValue(GridBridgeBlock.PHASED)
                        || state.getValue(GridBridgeBlock.STAGE) == 2) continue;
                TextureAtlasSprite sprite = state.getValue(GridBridgeBlock.STAGE) == 1 ? cracked : intact;
                // From the tile's center, step 0.501 away from the support side, just past the
                // block face so the quad does not share its plane. Then step half a block west and
                // half against width to reach the corner the quad grows from.
                Vec3 corner = Vec3.atCenterOf(tile).subtract(origin)
                        .relative(deck.link().support().getOpposite(), 0.501)
                        .relative(Direction.WEST, 0.5)
                        .relative(deck.width().getOpposite(), 0.5);
                quad(builder, corner, deck.width(), sprite);
            }
        }
        // When no tile qualified, the build may yield no mesh; upload turns that into a null
        // buffer.
        return upload(builder.build());
    }

    private static VertexBuffer upload(MeshData data) {
        // Null data becomes a null buffer, which callers cache and skip.
        if (data == null) return null;
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        // Unbinding in finally keeps the buffer from staying bound if the upload throws.
        try { buffer.upload(data); } finally { VertexBuffer.unbind(); }
        return buffer;
    }

    private static void draw(RenderLevelStageEvent event, VertexBuffer buffer, Vec3 relative, ShaderInstance shader, double scale) {
        // The event's model-view matrix is copied so the translate and scale do not alter it.
        Matrix4f view = new Matrix4f(event.getModelViewMatrix())
                .translate((float) relative.x, (float) relative.y, (float) relative.z)
                .scale((float) scale);
        buffer.bind();
        try { buffer.drawWithShader(view, event.getProjectionMatrix(), shader); }
        finally { VertexBuffer.unbind(); }
    }

    /**
     * Bakes a group of miniatures into one buffer positioned relative to the center of origin. An
     * empty list yields null, which drawHorizon tolerates; otherwise each link adds sixteen
     * vertices, so buildOrThrow always has data.
     */
    static VertexBuffer bakeMiniatures(List<GridInnerBridges.Link> links, BlockPos origin) {
        if (links.isEmpty()) return null;
        Vec3 center = Vec3.atCenterOf(origin);
        var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (GridInnerBridges.Link link : links) {
            miniature(builder, link, miniatureBase(link).subtract(center));
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        try { buffer.upload(builder.buildOrThrow()); } finally { VertexBuffer.unbind(); }
        return buffer;
    }

    /** Draw previously baked present miniatures through the projected horizon matrix. */
    static void drawHorizon(RenderLevelStageEvent event, VertexBuffer mesh, Vec3 relative, double scale) {
        if (miniatureShader == null || mesh == null) return;
        // Sets FarPlane to 1 and leaves culling on; restoreBlend in finally undoes the blend and
        // depth-mask state.
        configureMiniatures(true);
        Matrix4f view = new Matrix4f(event.getModelViewMatrix())
                .translate((float) relative.x, (float) relative.y, (float) relative.z)
                .scale((float) scale);
        mesh.bind();
        try { mesh.drawWithShader(view, event.getProjectionMatrix(), miniatureShader); }
        finally {
            VertexBuffer.unbind();
            restoreBlend();
        }
    }

    private static void configureMiniatures(boolean projected) {
        TextureAtlasSprite present = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(texture("present_bridge_glass"));
        // Miniature texture coordinates count tiles, not atlas positions, so the present sprite's
        // atlas rectangle is passed to the shader as SpriteBounds.
        miniatureShader.safeGetUniform("SpriteBounds").set(present.getU0(), present.getV0(), present.getU1(), present.getV1());
        miniatureShader.safeGetUniform("FarPlane").set(projected ? 1f : 0f);
        configureBlend();
        RenderSystem.enableCull();
    }

    private static void configureBlend() {
        // Translucent pass: depth-tested, but without depth writes.
        RenderSystem.enableDepthTest();
        // Depth writes are off so overlapping translucent layers do not hide one another, while
        // the depth test still hides them behind solid blocks.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // The deck sprites and the miniature sprite all live in the block atlas.
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
    }

    private static void restoreBlend() {
        RenderSystem.disableBlend();
        // Re-enables culling, which render turned off for the decks.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** The world-space base of one miniature bridge. */
    static Vec3 miniatureBase(GridInnerBridges.Link link) {
        // The anchor is the node's core offset from lower; the base stands 1.5 blocks from it
        // toward the wall and 2.5 up.
        BlockPos anchor = link.lower().offset(GridSpace.layout(link.lower()).core());
        return Vec3.atCenterOf(anchor).relative(link.wall(), 1.5).relative(Direction.UP, 2.5);
    }

    private static void miniature(BufferBuilder buffer, GridInnerBridges.Link link, Vec3 base) {
        Direction wide = link.width();
        // Steps back half of 15/17 (three tiles) along width so a and b straddle the base; c and d
        // sit one tile toward the wall, giving a three-by-one tile footprint.
        Vec3 a = base.relative(wide, -0.4411764705882353);
        Vec3 b = a.relative(wide, 0.8823529411764706);
        Vec3 c = b.relative(link.wall(), TILE);
        Vec3 d = a.relative(link.wall(), TILE);
        // The vertical component of width × wall; its sign decides whether the four faces need
        // reversed vertex order to wind consistently under culling.
        boolean clockwise = wide.getStepX() * link.wall().getStepZ() - wide.getStepZ() * link.wall().getStepX() > 0;
        strip(buffer, a, b, 3, clockwise);
        strip(buffer, b, c, 1, clockwise);
        strip(buffer, c, d, 3, clockwise);
        strip(buffer, d, a, 1, clockwise);
    }

    /** One vertical face of a miniature, tiled {@code columns} wide and ROWS high. */
    private static void strip(BufferBuilder buffer, Vec3 a, Vec3 b, int columns, boolean reverse) {
        // Swapping the ends reverses the winding without changing the rectangle covered.
        Vec3 left = reverse ? b : a;
        Vec3 right = reverse ? a : b;
        // V runs from ROWS at the bottom to 0 at the top and U from 0 to columns, one unit per
        // tile.
        vertex(buffer, left, 0, ROWS);
        vertex(buffer, right, columns, ROWS);
        vertex(buffer, right.add(0, MINIATURE_LENGTH, 0), columns, 0);
        vertex(buffer, left.add(0, MINIATURE_LENGTH, 0), 0, 0);
    }

    private static void quad(BufferBuilder buffer, Vec3 corner, Direction width, TextureAtlasSprite sprite) {
        // Maps the full sprite onto a one-block square reaching east from the corner and one block
        // along width.
        vertex(buffer, corner, sprite.getU0(), sprite.getV0());
        vertex(buffer, corner.add(1, 0, 0), sprite.getU1(), sprite.getV0());
        vertex(buffer, corner.add(1, 0, 0).relative(width, 1), sprite.getU1(), sprite.getV1());
        vertex(buffer, corner.relative(width, 1), sprite.getU0(), sprite.getV1());
    }

    private static void vertex(BufferBuilder buffer, Vec3 position, float u, float v) {
        // The vertex colour is opaque white, so any translucency comes from the texture's alpha
        // under the blend mode.
        buffer.addVertex((float) position.x, (float) position.y, (float) position.z)
                .setUv(u, v)
                .setColor(255, 255, 255, 255);
    }

    private static ResourceLocation texture(String name) {
        // Names resolve to block/<name> in the velnelia namespace, looked up in the block
        // atlas.
        return ResourceLocation.fromNamespaceAndPath("velnelia", "block/" + name);
    }
}
