/*
 * Draws a future window block entity in one of three modes, chosen each frame from the grid its
 * block belongs to. A grid with more than one nested layer gets nested wireframe cubes joined by
 * diagonal braces. An empty display gets a single wireframe. Otherwise the window's sampled block
 * states are drawn scaled down around the block center. Every helper pushes and pops its own pose,
 * so the caller's transform is left unchanged.
 */
package com.velnelia.client;

import com.velnelia.tesseract.FutureWindow;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridLayout;
import com.velnelia.tesseract.GridSpace;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/** Renders a future window's sampled blocks at display scale, or nested frames for nested grids. */
public final class FutureWindowRenderer implements BlockEntityRenderer<FutureWindow> {
    /**
     * Half the edge of the 7x7x7 frame cube, so rib coordinates run from -3 to 3; nestedFrames
     * also uses it as the depth of the first nested layer.
     */
    private static final int HALF_EDGE = 3;
    /**
     * Built once at class load and shared by every frame drawn; holds 68 cells (12 edges of 5
     * inner cells plus 8 corners).
     */
    private static final List<BlockPos> RIBS = ribs();
    private final BlockRenderDispatcher blocks;

    public FutureWindowRenderer(BlockEntityRendererProvider.Context context) {
        blocks = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(FutureWindow window, float partial, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        BlockPos origin = GridSpace.center(window.getBlockPos());
        BlockPos horizon = GridPortalRendering.horizonRoom();
        // Because && binds tighter than ||, nothing is drawn when a different horizon room is set,
        // or whenever showsForward holds for this grid.
        if (horizon != null && !horizon.equals(origin)
                || GridPortalRendering.showsForward(origin)) return;
        pose.pushPose();
        // Moves the origin to the block center, since frames and samples are laid out around 0.
        pose.translate(0.5, 0.5, 0.5);
        GridLayout layout = GridSpace.layout(origin);
        int nestedLayers = GridSpace.nestedLayers(origin);
        if (nestedLayers > 1) {
            // Nested frames sit one block higher than the other two modes.
            pose.translate(0.0F, 1.0F, 0.0F);
            nestedFrames(window, pose, buffers, layout, nestedLayers, overlay);
            pose.popPose();
            return;
        }
        if (window.display().isEmpty()) {
            frame(pose, buffers, layout.innerFrame(2), 2.5F, overlay);
            pose.popPose();
            return;
        }
        float factor = window.displayScale();
        pose.scale(factor, factor, factor);
        for (FutureWindow.Sample sample : window.display()) {
            pose.pushPose();
            // renderSingleBlock fills the unit cube from 0 to 1, so subtracting 0.5 centers each
            // sample on its offset, all inside the displayScale factor.
            pose.translate(sample.offset().getX() - 0.5, sample.offset().getY() - 0.5,
                sample.offset().getZ() - 0.5);
            // Frame blocks among the samples are swapped for the layout's innerFrame(2) state.
            BlockState state = sample.state().is(GridBlocks.FRAME.get())
                ? layout.innerFrame(2) : sample.state();
            // FULL_BRIGHT is used in place of the incoming light value.
            blocks.renderSingleBlock(state, pose, buffers,
                net.minecraft.client.renderer.LevelRenderer.FULL_BRIGHT, overlay);
            pose.popPose();
        }
        pose.popPose();
    }

    private void nestedFrames(FutureWindow window, PoseStack pose, MultiBufferSource buffers,
            GridLayout layout, int nestedLayers, int overlay) {
        // Each layer is 0.67 times the diameter of the one outside it, joined to it by braces.
        // With two layers: layer 0 has corner 2.64*3/7≈1.131, braces 2.0→1.131, frame diameter
        // 2.64; layer 1 has diameter 1.769, corner≈0.758, braces 1.131→0.758.
        float diameter = 2.64F;
        float previousCorner = 2.0F;
        for (int layer = 0; layer < nestedLayers; layer++) {
            int depth = layer + HALF_EDGE;
            // A corner rib's center lies 3 cells out and frame scales a cell by diameter/7, so
            // this is where this frame's corners sit along each axis.
            float corner = diameter * HALF_EDGE / 7.0F;
            cornerBraces(pose, buffers, layout.innerFrame(depth - 1), previousCorner, corner, overlay);
            frame(pose, buffers, layout.innerFrame(depth), diameter, overlay);
            diameter *= 0.67F;
            previousCorner = corner;
        }
        if (window.getLevel() == null) return;
        BlockState core = window.getLevel().getBlockState(window.getBlockPos().above());
        // When the block above is either core, a last set of braces runs from the innermost
        // frame's corners in to 0.12.
        if (core.is(GridBlocks.STASIS_CORE.get()) || core.is(GridBlocks.TACHYON_CORE.get())) {
            cornerBraces(pose, buffers, layout.innerFrame(nestedLayers + 2),
                previousCorner, 0.12F, overlay);
        }
    }

    private void cornerBraces(PoseStack pose, MultiBufferSource buffers, BlockState material,
            float outer, float inner, int overlay) {
        int[] signs = {-1, 1};
        // Points (o,o,o) and (i,i,i) are √3 times their per-axis gap apart, so each bar spans
        // exactly from outer corner to inner corner.
        float length = (float) Math.sqrt(3.0D) * (outer - inner);
        // Thickness follows the gap but stays within 0.015 to 0.11; the first nested gap of 0.869
        // gives 0.130, clamped to 0.11.
        float width = Math.clamp((outer - inner) * 0.15F, 0.015F, 0.11F);
        float half = (outer + inner) * 0.5F;
        float unit = 1.0F / (float) Math.sqrt(3.0D);
        for (int x : signs) {
            for (int y : signs) {
                for (int z : signs) {
                    pose.pushPose();
                    // These transforms act on vertices in reverse order: the unit cube is
                    // centered, stretched along Y, turned so Y follows this octant's diagonal,
                    // then moved to the midpoint between the two corners.
                    pose.translate(x * half, y * half, z * half);
                    pose.mulPose(new Quaternionf().rotationTo(
                        0.0F, 1.0F, 0.0F, x * unit, y * unit, z * unit));
                    pose.scale(width, length, width);
                    pose.translate(-0.5D, -0.5D, -0.5D);
                    blocks.renderSingleBlock(material, pose, buffers,
                        net.minecraft.client.renderer.LevelRenderer.FULL_BRIGHT, overlay);
                    pose.popPose();
                }
            }
        }
    }

    private void frame(PoseStack pose, MultiBufferSource buffers, BlockState state,
            float diameter, int overlay) {
        pose.pushPose();
        // Makes the 7-cell cube span exactly diameter units; 2.5 gives 0.357 per cell.
        float scale = diameter / 7.0F;
        pose.scale(scale, scale, scale);
        for (BlockPos pos : RIBS) {
            pose.pushPose();
            pose.translate(pos.getX() - 0.5D, pos.getY() - 0.5D, pos.getZ() - 0.5D);
            blocks.renderSingleBlock(state, pose, buffers,
                net.minecraft.client.renderer.LevelRenderer.FULL_BRIGHT, overlay);
            pose.popPose();
        }
        pose.popPose();
    }

    /** Edge positions of the 7x7x7 cube: those lying on at least two outer faces. */
    private static List<BlockPos> ribs() {
        List<BlockPos> positions = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                -HALF_EDGE, -HALF_EDGE, -HALF_EDGE, HALF_EDGE, HALF_EDGE, HALF_EDGE)) {
            int faces = (Math.abs(pos.getX()) == HALF_EDGE ? 1 : 0)
                + (Math.abs(pos.getY()) == HALF_EDGE ? 1 : 0)
                + (Math.abs(pos.getZ()) == HALF_EDGE ? 1 : 0);
            // immutable() is needed because betweenClosed yields one reused mutable position.
            if (faces >= 2) positions.add(pos.immutable());
        }
        return List.copyOf(positions);
    }

    @Override
    public AABB getRenderBoundingBox(FutureWindow window) {
        // The vertical margin is one block larger than the horizontal one, matching the one-block
        // lift of nested frames.
        return new AABB(window.getBlockPos()).inflate(2.1D, 3.1D, 2.1D);
    }
}
