/*
 * Stand-in for Minecraft 1.21.1's Path, holding only what the mod calls.
 */
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    /** Whether the path ends at its target. */
    public boolean canReach() {
        return reached;
    }
}
