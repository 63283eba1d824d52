/*
 * Renders one baked shell over the Stasis arena room using a custom shader. A shader reload
 * discards the cached vertex buffer and recreates the shader. The buffer is baked again lazily on
 * the first render after a shader has loaded. Each frame, render checks the stage, the isolated
 * arena type, that the camera is inside the room and that the room's boss lives. It then sets the
 * tint, time and size uniforms and draws the shell, moved from its origin to the room's middle
 * relative to the camera.
 */
package com.velnelia.client;

import com.velnelia.VelneliaMod;
import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.tesseract.PrimevalArena;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the shader-skinned shell of the Primeval's Stasis arena while the camera is inside
 * the room and the room's boss is alive.
 */
public final class PrimevalArenaRendering {
    /** Gap between a baked wall face and the block surface. */
    private static final float SURFACE_OFFSET = 0.018F;
    /** Half height of the arena interior, passed to the shader. */
    private static final float INNER_HALF_HEIGHT = 21.5F;
    /**
     * Half-width of the floor and ceiling quads, also passed as a shader uniform, taken from the
     * arena's inner radius at 21.
     */
    private static final float CHAMBER_MOUTH =
            (float) PrimevalArena.innerRadius(21);
    /**
     * Stays null until the reload callback sets it, and render does nothing while it is null.
     */
    private static ShaderInstance shader;
    private static VertexBuffer shell;

    /**
     * Colour-only writes and no culling: the shell never writes depth, and its quads show from
     * either side, so the winding of addWallFace does not matter.
     */
    private static final RenderType PASS = RenderType.create("velnelia_primeval_arena",
            DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    private PrimevalArenaRendering() {}

    public static void registerShaders(RegisterShadersEvent event) {
        // Drop the baked shell; it is rebuilt on the next render.
        if (shell != null) {
            // The shell owns a GPU buffer, so it is closed before being dropped.
            shell.close();
            shell = null;
        }
        shader = null;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("velnelia", "primeval_arena");
        try {
            // If construction fails, shader stays null and the arena is simply not drawn.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id, DefaultVertexFormat.POSITION_TEX),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException error) {
            VelneliaMod.LOGGER.warn("Could not load the Primeval arena shader", error);
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || shader == null
                || ShaderPackCompat.isShadowPass()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || GridBossArenas.isolated(level) != GridBossArenas.Arena.STASIS) return;

        PrimevalArena room = new PrimevalArena(GridSpace.center(event.getCamera().getBlockPosition()));
        Vec3 eye = event.getCamera().getPosition();
        if (!room.contains(eye)) return;
        // Only draw while this room's own boss is alive.
        List<GridBoss> bosses = level.getEntitiesOfClass(GridBoss.class, room.bounds(),
                boss -> boss.isAlive() && boss.arena() == GridBossArenas.Arena.STASIS
                        && boss.roomCenter().equals(room.center()));
        // A dead or absent boss ends the draw; otherwise the first match supplies the colour.
        if (bosses.isEmpty()) return;
        int tint = bosses.getFirst().primevalColor();

        // Game time wraps every 2400 ticks, so ArenaTime runs from 0 to 120 seconds and the float
        // stays small.
        float time = (level.getGameTime() % 2400L
                + event.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20.0F;
        // Splits the packed 0xRRGGBB colour into 0–1 channels, so 0xFF8000 gives 1.0, 0.502 and
        // 0.0.
        shader.safeGetUniform("MaskTint")
                .set((tint >> 16 & 0xFF) / 255.0F, (tint >> 8 & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F);
        shader.safeGetUniform("ArenaTime").set(time);
        shader.safeGetUniform("ArenaSize").set(CHAMBER_MOUTH, INNER_HALF_HEIGHT);

        if (shell == null) shell = bakeShell();
        // The shell is baked around the origin, so the model-view matrix is shifted to the room
        // middle relative to the eye.
        Vec3 relative = room.middle().subtract(eye);
        Matrix4f view = new Matrix4f(event.getModelViewMatrix())
                .translate((float) relative.x, (float) relative.y, (float) relative.z);
        // PASS supplies only blend, mask and cull state; the finally block restores that state and
        // unbinds the buffer even if drawing throws.
        PASS.setupRenderState();
        shell.bind();
        try {
            shell.drawWithShader(view, event.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.unbind();
            PASS.clearRenderState();
        }
    }

    /**
     * Bakes the arena shell: a floor and a ceiling disk, plus every face between a block
     * inside the walls and a neighbour outside them.
     */
    private static VertexBuffer bakeShell() {
        int radius = 19;
        // 21.482 is INNER_HALF_HEIGHT minus SURFACE_OFFSET, so the disks sit the same 0.018 gap
        // inside the boundary as the wall faces.
        float bottom = -21.482F;
        float top = 21.482F;
        BufferBuilder vertices = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        addDisk(vertices, CHAMBER_MOUTH, bottom, 1.0F);
        // The u coordinate tags the surface for the shader: 1 for floor, 2 for ceiling, 0 for wall
        // faces.
        addDisk(vertices, CHAMBER_MOUTH, top, 2.0F);
        int lastLayer = 21;
        for (int y = -lastLayer; y <= lastLayer; y++)
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
                    // Scans a 39 by 39 by 43 box of block offsets around the middle.
                    if (!PrimevalArena.insideWalls(x, z, y)) continue;
                    for (Direction facing : Direction.values()) {
                        int nx = x + facing.getStepX();
                        int ny = y + facing.getStepY();
                        int nz = z + facing.getStepZ();
                        // Emits a face only where the neighbour lies outside the walls; neighbours
                        // past layer 21 are ignored because the disks close the top and bottom.
                        if (Math.abs(ny) <= lastLayer && !PrimevalArena.insideWalls(nx, nz, ny))
                            addWallFace(vertices, x, y, z, facing);
                    }
                }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // Uploading needs the buffer bound, and the finally block unbinds it even if building
        // throws.
        buffer.bind();
        try {
            buffer.upload(vertices.buildOrThrow());
        } finally {
            VertexBuffer.unbind();
        }
        return buffer;
    }

    /** A quad on one face of a wall block, pulled slightly inside the block. */
    private static void addWallFace(VertexConsumer vertices, int x, int y, int z, Direction facing) {
        // Places the face 0.482 from the block centre, 0.018 short of the boundary: block x 3
        // facing east gives a quad at x 3.482.
        float inset = 0.5F - SURFACE_OFFSET;
        float px = x + inset * facing.getStepX();
        float py = y + inset * facing.getStepY();
        float pz = z + inset * facing.getStepZ();
        Direction.Axis axis = facing.getAxis();
        // Half-extents go on the two axes across the facing: an X face spans z and y, a Y face
        // spans x and z, and a Z face spans x and y.
        float ax = axis == Direction.Axis.X ? 0.0F : 0.5F;
        float az = axis == Direction.Axis.X ? 0.5F : 0.0F;
        float by = axis == Direction.Axis.Y ? 0.0F : 0.5F;
        float bz = axis == Direction.Axis.Y ? 0.5F : 0.0F;
        vertices.addVertex(px - ax, py - by, pz - az - bz).setUv(0.0F, 0.0F);
        vertices.addVertex(px + ax, py - by, pz + az - bz).setUv(0.0F, 0.0F);
        vertices.addVertex(px + ax, py + by, pz + az + bz).setUv(0.0F, 0.0F);
        vertices.addVertex(px - ax, py + by, pz - az + bz).setUv(0.0F, 0.0F);
    }

    private static void addDisk(VertexConsumer vertices, float radius, float y, float surface) {
        // A square of half-width radius at height y, with the same surface id in u at every
        // corner.
        vertices.addVertex(-radius, y, -radius).setUv(surface, 0.0F);
        vertices.addVertex(-radius, y, radius).setUv(surface, 0.0F);
        vertices.addVertex(radius, y, radius).setUv(surface, 0.0F);
        vertices.addVertex(radius, y, -radius).setUv(surface, 0.0F);
    }
}
