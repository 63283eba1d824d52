/*
 * Collects, as a block map relative to an origin, the node cubes and connecting bridge decks in a
 * sphere of nodes around the middle of a chain. Nodes sit 64 blocks apart. Each node's blocks come
 * from GridSpace.layout and stateAt, and bridges come from GridBridges links toward the east. The
 * map is a LinkedHashMap filled from far to near, so the nearest node's block wins at any shared
 * position. Inner bridge links are collected but not turned into blocks; the caller receives them
 * in Geometry.
 */
package com.velnelia.client;

import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBridges;
import com.velnelia.tesseract.GridInnerBridges;
import com.velnelia.tesseract.GridLayout;
import com.velnelia.tesseract.GridPortalGeometry;
import com.velnelia.tesseract.GridSpace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Builds the block geometry of the grid nodes around a chain, with the
 * bridges between them, relative to a given origin.
 */
final class GridHorizonMesh {
    /** Radius of the node ring, in nodes. */
    private static final int RANGE = 3;

    private GridHorizonMesh() {
    }

    /** The ring's blocks and the inner bridges to draw along with it. */
    record Geometry(Map<BlockPos, BlockState> blocks, List<GridInnerBridges.Link> innerBridges) {
    }

    static Geometry build(BlockPos origin, List<BlockPos> chain) {
        // For an even chain length this takes the upper of the two middle entries.
        BlockPos middle = chain.get(chain.size() / 2);
        ArrayList<BlockPos> nodes = new ArrayList<>();
        for (int x = -RANGE; x <= RANGE; x++)
            for (int y = -RANGE; y <= RANGE; y++)
                for (int z = -RANGE; z <= RANGE; z++) {
                    // Accepts node offsets with x² + y² + z² ≤ 12. For example, (3, 1, 1) gives 11
                    // and is kept, while (3, 2, 0) gives 13 and is skipped.
                    if (x * x + y * y + z * z > RANGE * RANGE + 3) continue;
                    BlockPos node = middle.offset(x * 64, y * 64, z * 64);
                    // Keeps only nodes whose Y lies between -448 and 512 inclusive.
                    if (node.getY() < -7 * 64 || node.getY() > 8 * 64) continue;
                    if (GridPortalGeometry.reserved(node)) continue;
                    nodes.add(node);
                }
        // Far first, so nearer geometry wins where horizons meet.
        nodes.sort(Comparator.<BlockPos>comparingDouble(node -> node.distSqr(middle)).reversed());

        Set<BlockPos> neighbours = new HashSet<>(nodes);
        // A single-node chain stays in the set, so that node still gets bridges, but it gets no
        // cube below.
        if (chain.size() > 1) {
            // Chain nodes get no bridges from the ring.
            neighbours.removeAll(chain);
        }

        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        List<GridInnerBridges.Link> innerBridges = new ArrayList<>();
        for (BlockPos node : nodes) {
            // Chain nodes get no cube here.
            if (!chain.contains(node)) {
                addCube(blocks, origin, node, false);
            }
            if (neighbours.contains(node)) {
                // Only eastward links are tried from each node, so each east–west pair is added
                // once. addBridge also needs the far end to be in neighbours.
                addBridge(blocks, origin, node, Direction.EAST, neighbours);
                // Inner bridges between ring nodes, except at eye sites.
                GridInnerBridges.Link link = GridInnerBridges.planned(node);
                if (link != null && neighbours.contains(link.upper())
                        && !GridPortalRendering.eyeSite(node)
                        && !GridPortalRendering.eyeSite(link.upper())) {
                    innerBridges.add(link);
                }
            }
        }
        return new Geometry(blocks, innerBridges);
    }

    /** The cube of the root node, glass included. */
    static Map<BlockPos, BlockState> enclosure(BlockPos root) {
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Offsetting the origin by the layout's core puts the result in coordinates relative to
        // the core position.
        addCube(blocks, root.offset(GridSpace.layout(root).core()), root, true);
        return blocks;
    }

    private static void addCube(Map<BlockPos, BlockState> blocks, BlockPos origin, BlockPos node, boolean includeGlass) {
        GridLayout layout = GridSpace.layout(node);
        BlockPos relative = node.subtract(origin);
        // Scans the whole layout box, from Y -8 up to the ceiling and across ± the X and Z radii.
        for (BlockPos offset : BlockPos.betweenClosed(-layout.xRadius(), -8,
                -layout.zRadius(), layout.xRadius(), layout.ceiling(), layout.zRadius())) {
            BlockState state = GridSpace.stateAt(node, offset, layout);
            // Air, field and window blocks are left out; glass only when asked for.
            if (state.isAir() || !includeGlass && state.is(GridBlocks.GLASS.get())
                    || state.is(GridBlocks.FIELD.get()) || state.is(GridBlocks.WINDOW.get())) continue;
            blocks.put(relative.offset(offset), state);
        }
    }

    private static void addBridge(Map<BlockPos, BlockState> blocks, BlockPos origin, BlockPos node, Direction direction, Set<BlockPos> neighbours) {
        GridBridges.Link link = GridBridges.link(node, direction);
        if (link == null || !neighbours.contains(link.end())) return;
        Direction.Axis axis = direction.getAxis();
        GridLayout from = GridSpace.layout(node);
        GridLayout to = GridSpace.layout(link.end());
        int first = (axis == Direction.Axis.X ? from.xRadius() : from.zRadius()) + 1;
        // Nodes are 64 apart, so the deck spans from just past the start cube to just before the
        // end cube. With radius 5 at both ends, offsets run from 6 to 58.
        int last = 64 - (axis == Direction.Axis.X ? to.xRadius() : to.zRadius()) - 1;
        Direction width = Direction.fromAxisAndDirection(link.widthAxis(), Direction.AxisDirection.POSITIVE);
        // Raises or lowers the deck onto its support by the magnitude of the link's plane, then
        // makes it relative to the origin.
        BlockPos start = node.relative(link.support(), Math.abs(link.plane())).subtract(origin);
        // Z-axis bridges use the present deck. X-axis bridges use the future deck when the node
        // lies at or east of the origin's centre X, and the past deck otherwise.
        DeferredBlock<? extends TransparentBlock> deck = axis == Direction.Axis.Z
                ? GridBlocks.PRESENT_BRIDGE : node.getX() >= GridSpace.center(origin).getX()
                        ? GridBlocks.FUTURE_BRIDGE : GridBlocks.PAST_BRIDGE;
        BlockState state = deck.get().defaultBlockState();
        for (int offset = first; offset <= last; offset++)
            for (int lateral = -1; lateral <= 1; lateral++)
                // The deck is three blocks wide.
                blocks.put(start.relative(direction, offset).relative(width, lateral), state);
    }
}
