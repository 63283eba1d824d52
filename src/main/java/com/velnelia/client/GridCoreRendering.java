/*
 * Draws a glowing billboard for core block entities whose core kind is 2, plus a beam toward each
 * diagonal corner where a brace block stands. The shader is loaded in registerShaders and read
 * lazily by the GLOW render type; both render and drawPortal draw nothing while it is null. render
 * works through the block entity pipeline, while drawPortal feeds an immediate buffer and sets up
 * and restores blend, depth and cull state itself. loadLegacyCores creates core block entities
 * when a chunk loads, so render runs for cores that have none yet. brace, beam, beamVertex and
 * quad build the geometry that both paths share.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridCoreGlow;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix4f;

/** Renders the glow of tesseract cores and their brace beams. */
public final class GridCoreRendering implements BlockEntityRenderer<GridCoreGlow> {
    /**
     * Brace search distance along each diagonal. render tests 2 and then 3 blocks out, and
     * drawPortal always assumes 3.
     */
    static final int BRACE_DISTANCE = 3;
    /** Bitmask with all eight brace slots set. */
    static final int ALL_BRACES = 0xff;
    private static ShaderInstance shader;
    /**
     * The shader shard takes a supplier, so the render type reads whatever shader is current when
     * it draws. COLOR_WRITE leaves depth unwritten, so overlapping glows blend instead of hiding
     * one another.
     */
    private static final RenderType GLOW = RenderType.create("velnelia_grid_core_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 128, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    public GridCoreRendering(BlockEntityRendererProvider.Context context) {
    }

    public static void registerShaders(RegisterShadersEvent event) {
        // Cleared first, so a failed reload leaves no stale shader behind, and both draw paths
        // return early.
        shader = null;
        try {
            // The callback stores the compiled instance only after registration succeeds.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("velnelia", "grid_core_glow"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    compiled -> shader = compiled);
        } catch (IOException error) {
            VelneliaMod.LOGGER.warn("Could not load the tesseract core glow shader", error);
        }
    }

    /**
     * Creates the block entities of core blocks as soon as a chunk is loaded
     * on the client, so that they are rendered right away.
     */
    static void loadLegacyCores(ChunkEvent.Load event) {
        // Only client levels with fully loaded chunks are scanned. The pattern binding gives the
        // LevelChunk used below.
        if (!(event.getLevel() instanceof ClientLevel)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // maybeHas checks the section palette, so sections that cannot hold a core skip the
            // 4096-block scan.
            if (!section.maybeHas(state -> GridBlocks.coreKind(state) != 0)) {
                continue;
            }
            // Turns the section index into a world Y. For example, a section whose Y is -4 starts
            // at block Y -64.
            int baseY = chunk.getSectionYFromSectionIndex(index) * 16;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (GridBlocks.coreKind(section.getBlockState(x, y, z)) != 0) {
                            // immutable() is needed because the mutable position is reused on each
                            // iteration. IMMEDIATE creates the block entity if it is missing.
                            chunk.getBlockEntity(position.set(baseX + x, baseY + y, baseZ + z).immutable(),
                                    LevelChunk.EntityCreationType.IMMEDIATE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void render(GridCoreGlow entity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn without the shader or during a shader pack's shadow pass.
        if (shader == null || ShaderPackCompat.isShadowPass()) {
            return;
        }
        // Only kind 2 is drawn. Any other core kind returns with nothing added to the buffer.
        int kind = GridBlocks.coreKind(entity.getBlockState());
        if (kind != 2) {
            return;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        VertexConsumer mesh = buffers.getBuffer(GLOW);
        pose.pushPose();
        // Centres the pose on the block. This matches the eye vector below, which is measured from
        // the block centre.
        pose.translate(0.5, 0.5, 0.5);
        BlockPos pos = entity.getBlockPos();
        Level world = entity.getLevel();
        // Braces are looked up only in the GridSpace dimension. Elsewhere, only the billboard is
        // drawn.
        if (world != null && world.dimension().equals(GridSpace.DIMENSION)) {
            Vec3 eye = camera.getPosition().subtract(Vec3.atCenterOf(pos));
            for (int corner = 0; corner < 8; corner++) {
                // Nearest brace first.
                for (int distance = BRACE_DISTANCE - 1; distance <= BRACE_DISTANCE; distance++) {
                    // For each corner, the first brace found at distance 2 or 3 sets the beam
                    // length to 1.5 or 2.5 blocks. The break keeps it to one beam per corner.
                    if (isBrace(world.getBlockState(pos.offset(brace(corner, distance))))) {
                        beam(mesh, pose.last().pose(), eye, 1.0, kind, corner, distance - 0.5);
                        break;
                    }
                }
            }
        }
        // The beams are emitted before this rotation because they sit on world-space diagonals.
        // Only the quad turns to face the camera.
        pose.mulPose(camera.rotation());
        quad(mesh, pose.last().pose(), 0.9F, kind);
        pose.popPose();
    }

    /** Large enough to hold the beams out to the braces. */
    @Override
    public AABB getRenderBoundingBox(GridCoreGlow entity) {
        // Grows the box by 3 in every direction, which covers beams that reach 2.5 blocks along
        // each axis.
        return new AABB(entity.getBlockPos()).inflate(BRACE_DISTANCE);
    }

    /**
     * Draws a core's glow at {@code relative} to the camera without a block
     * entity. {@code braces} is a bitmask over the eight brace slots
     * (bit = (x ? 1 : 0) | (y ? 2 : 0) | (z ? 4 : 0)); each set bit gets a beam.
     */
    static void drawPortal(RenderLevelStageEvent event, Vec3 relative, double scale, int kind, int braces) {
        // Uses the same guards as render, but the caller supplies the brace bitmask instead of a
        // world lookup.
        if (shader == null || kind != 2) {
            return;
        }
        Matrix4f pose = new Matrix4f().translation((float) relative.x, (float) relative.y, (float) relative.z);
        BufferBuilder mesh = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The core sits at relative from the camera, so the camera sits at -relative from the
        // core. This is the eye vector that beam uses to orient each quad.
        Vec3 eye = relative.scale(-1.0);
        for (int corner = 0; corner < 8; corner++) {
            if ((braces & (1 << corner)) != 0) {
                // Beam reach is always 2.5 blocks, scaled, so it matches a brace at
                // BRACE_DISTANCE.
                beam(mesh, pose, eye, scale, kind, corner, BRACE_DISTANCE - 0.5);
            }
        }
        // pose.rotate changes the matrix in place, so the beams above must already be emitted. The
        // radius has a floor: scale 0.5 gives 0.55, while scale 0.05 is clamped to 0.14 and gives
        // about 0.154.
        quad(mesh, pose.rotate(event.getCamera().rotation()), (float) (1.1 * Math.max(0.14, scale)), kind);
        // Depth is tested but not written, and culling is off, so both faces of each quad blend
        // over the scene.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        try {
            RenderSystem.setShader(() -> shader);
            // buildOrThrow always has vertices here, because quad adds four whatever the bitmask
            // is.
            BufferUploader.drawWithShader(mesh.buildOrThrow());
        } finally {
            // Restore the render state changed above.
            RenderSystem.defaultBlendFunc();
            // Runs in finally, so the global render state is put back even if the draw throws.
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    /** A frame brace at {@code distance} blocks along every axis. */
    static BlockPos brace(int corner, int distance) {
        // Bit 0 picks the X sign, bit 1 the Y sign and bit 2 the Z sign. For example, corner 5 at
        // distance 3 gives (3, -3, 3).
        return new BlockPos((corner & 1) == 0 ? -distance : distance,
                (corner & 2) == 0 ? -distance : distance,
                (corner & 4) == 0 ? -distance : distance);
    }

    /**
     * Returns true for frame, solid stasis or solid tachyon blocks; each of these counts as a
     * brace.
     */
    static boolean isBrace(BlockState state) {
        return state.is(GridBlocks.FRAME.get())
                || state.is(GridBlocks.SOLID_STASIS.get())
                || state.is(GridBlocks.SOLID_TACHYON.get());
    }

    /**
     * A camera-facing quad from near the core out to {@code reach} blocks
     * along the corner's diagonal.
     */
    private static void beam(VertexConsumer mesh, Matrix4f pose, Vec3 eye, double scale,
                             int kind, int corner, double reach) {
        // A unit-step diagonal such as (1, -1, 1), with length √3. start and end are therefore
        // multiples of this vector.
        Vec3 direction = Vec3.atLowerCornerOf(brace(corner, 1));
        Vec3 start = direction.scale(0.47 * scale);
        Vec3 end = direction.scale(reach * scale);
        // The cross product of the beam axis and the direction to the eye is perpendicular to
        // both, so the quad's width lies across the line of sight and the beam faces the viewer.
        Vec3 across = direction.cross(eye.subtract(start.lerp(end, 0.5)));
        // This case is reached when the eye lies on the beam line and the cross product is near
        // zero. Crossing with up always works, because a diagonal is never parallel to the Y axis.
        if (across.lengthSqr() < 1.0E-6) {
            across = direction.cross(new Vec3(0.0, 1.0, 0.0));
        }
        // The beam extends 0.13 × scale to each side, so its total width is 0.26 at scale 1.
        Vec3 width = across.normalize().scale(0.13 * scale);
        // u runs along the beam from start to end, and v runs across it.
        beamVertex(mesh, pose, start.subtract(width), 0.0F, 0.0F, kind);
        beamVertex(mesh, pose, end.subtract(width), 1.0F, 0.0F, kind);
        beamVertex(mesh, pose, end.add(width), 1.0F, 1.0F, kind);
        beamVertex(mesh, pose, start.add(width), 0.0F, 1.0F, kind);
    }

    private static void beamVertex(VertexConsumer mesh, Matrix4f pose, Vec3 pos, float u, float v, int kind) {
        // Uses the same per-kind colours and full alpha as quad; both paths blend by source alpha.
        mesh.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setUv(u, v)
                .setColor(kind == 1 ? 1.0F : 0.17F,
                        kind == 1 ? 0.62F : 0.67F,
                        kind == 1 ? 0.14F : 1.0F, 1.0F);
    }

    /**
     * Builds a square of side 2 × radius in the pose's XY plane, centred on its origin. UVs run
     * 0..1 across it.
     */
    private static void quad(VertexConsumer mesh, Matrix4f pose, float radius, int kind) {
        float r = kind == 1 ? 1.0F : 0.17F;
        float g = kind == 1 ? 0.62F : 0.67F;
        float b = kind == 1 ? 0.14F : 1.0F;
        mesh.addVertex(pose, -radius, -radius, 0.0F).setUv(0.0F, 0.0F).setColor(r, g, b, 1.0F);
        mesh.addVertex(pose, radius, -radius, 0.0F).setUv(1.0F, 0.0F).setColor(r, g, b, 1.0F);
        mesh.addVertex(pose, radius, radius, 0.0F).setUv(1.0F, 1.0F).setColor(r, g, b, 1.0F);
        mesh.addVertex(pose, -radius, radius, 0.0F).setUv(0.0F, 1.0F).setColor(r, g, b, 1.0F);
    }
}
