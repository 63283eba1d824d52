/*
 * Draws translucent outlines of nearby grid rooms while the player is in the grid dimension.
 * visibleNodes steps through a lattice of positions 64 blocks apart around the camera's centred
 * node. It keeps nodes in loaded chunks, or within two steps on every axis, and drops the player's
 * own room and anything off screen. It passes each node to a callback with its squared step
 * distance, and render uses that callback to batch box edges and corner spokes into one line draw.
 */
package com.velnelia.client;

import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridLayout;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class GridPastRendering {
    /**
     * Steps per axis within which nodes are kept even when their chunk is not loaded; also the
     * floor for the horizontal radius.
     */
    private static final int GHOST_RANGE = 2;

    static void visibleNodes(RenderLevelStageEvent event, BiConsumer<BlockPos, Integer> draw) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (GridPortalRendering.horizonRoom() != null) return;
        BlockPos examined = GridSpace.center(event.getCamera().getBlockPosition());
        BlockPos room = GridSpace.center(BlockPos.containing(GridGravity.body(mc.player)));
        // Render distance in chunks becomes blocks and is rounded up to whole 64-block steps: 12
        // chunks gives (192 + 63) / 64 = 3, while 8 chunks gives 2.
        int horizontalRadius = Math.max(GHOST_RANGE, (mc.options.getEffectiveRenderDistance() * 16 + 63) / 64);
        // Vertical steps keep the scan between heights -448 and 512, and division truncates toward
        // zero: with the camera node at y 64 the steps run from -8 to 7.
        int minStep = Math.max(-horizontalRadius, (-448 - examined.getY()) / 64);
        int maxStep = Math.min(horizontalRadius, (512 - examined.getY()) / 64);
        for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
            for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                boolean ghost = Math.abs(x) <= GHOST_RANGE && Math.abs(z) <= GHOST_RANGE;
                int px = examined.getX() + x * 64;
                int pz = examined.getZ() + z * 64;
                // One chunk lookup per column covers every vertical step below.
                boolean live = mc.level.getChunkSource().hasChunk(px >> 4, pz >> 4);
                if (!live && !ghost) continue;
                for (int y = minStep; y <= maxStep; y++) {
                    boolean ghostY = ghost && Math.abs(y) <= GHOST_RANGE;
                    int py = examined.getY() + y * 64;
                    if (!live && !ghostY) continue;
                    BlockPos pos = new BlockPos(px, py, pz);
                    GridLayout layout = GridSpace.layout(pos);
                    if (room.equals(pos)) continue;
                    // The box is the node's block grown by the layout's display radius plus a
                    // margin, so a room only partly on screen still passes.
                    if (!event.getFrustum().isVisible(
                            new AABB(pos).inflate(layout.displayRadius() + 0.51))) continue;
                    draw.accept(pos, x * x + y * y + z * z);
                }
            }
        }
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Nothing is drawn during a shader pack's shadow pass.
        if (ShaderPackCompat.isShadowPass()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !GridSpace.insideDimension(player)) return;
        Vec3 camera = event.getCamera().getPosition();

        // Depth testing stays on so terrain hides the lines, but depth writes are off so these
        // translucent lines hide nothing drawn later.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.DEBUG_LINES,
                    DefaultVertexFormat.POSITION_COLOR);
            visibleNodes(event, (pos, distanceSquared) -> {
                // Squared distance counts steps, not blocks: (2, 2, 2) gives 12 and is kept, while
                // (3, 2, 0) gives 13 and is skipped.
                if (distanceSquared > 12) return;
                Vec3 origin = Vec3.atCenterOf(pos).subtract(camera);
                GridLayout layout = GridSpace.layout(pos);
                BlockPos room = layout.core();
                // Opacity is 0.6 at the nearest node and about 0.12 at a squared distance of 12.
                float opacity = 0.6F / (1 + distanceSquared * 0.33F);
                // Bits 0, 1 and 2 of the index pick the x, vertical and z sides, so the eight
                // values cover each corner once.
                for (int corner = 0; corner < 8; corner++) {
                    int xSign = (corner & 1) == 0 ? -1 : 1;
                    int feetSign = (corner & 2) == 0 ? -1 : 1;
                    int zSign = (corner & 4) == 0 ? -1 : 1;
                    double x = xSign * (layout.xRadius() + 0.51);
                    double feetY = feetSign < 0
                            ? -8.51
                            : layout.ceiling() + 0.51;
                    double z = zSign * (layout.zRadius() + 0.51);
                    // Each of the twelve box edges is emitted only from its negative end, so none
                    // is drawn twice.
                    if (xSign < 0) edge(buffer, origin, x, feetY, z, -x, feetY, z, opacity);
                    if (feetSign < 0) edge(buffer, origin, x, feetY, z, x, layout.ceiling() + 0.51, z, opacity);
                    if (zSign < 0) edge(buffer, origin, x, feetY, z, x, feetY, -z, opacity);
                    // A dimmer spoke from each corner to the layout core's coordinates shifted by
                    // 2 toward that corner, offset from the node centre like the box.
                    edge(buffer, origin, x, feetY, z,
                            room.getX() + 2 * xSign,
                            room.getY() + 2 * feetSign,
                            room.getZ() + 2 * zSign,
                            opacity * 0.75F);
                }
            });
            MeshData mesh = buffer.build();
            // build gives null when no vertex was added, for example when no node passed the
            // filters.
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            // Restored in finally so a failure mid-frame does not leave depth writes off and
            // blending on.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Adds one segment as two amber vertices, each offset by the camera-relative node centre and
     * narrowed to float.
     */
    private static void edge(BufferBuilder buffer, Vec3 origin, double x, double y, double z,
                             double px, double py, double pz, float opacity) {
        buffer.addVertex((float) (origin.x + x), (float) (origin.y + y), (float) (origin.z + z))
                .setColor(0.83F, 0.59F, 0.28F, opacity);
        buffer.addVertex((float) (origin.x + px), (float) (origin.y + py), (float) (origin.z + pz))
                .setColor(0.83F, 0.59F, 0.28F, opacity);
    }
}
