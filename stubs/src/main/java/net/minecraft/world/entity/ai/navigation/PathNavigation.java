/*
 * Stand-in for Minecraft 1.21.1's PathNavigation, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Holds where the mob was told to go and how fast. The stand-in does no pathfinding: a path is the
 * straight line to its target, and the mob is not moved by the navigation (the mod moves its own
 * mobs). The current path ends when the mob stands within reach of its target.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private int reach;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public Path createPath(BlockPos target, int reach) {
        return new Path(List.of(new Node(target.getX(), target.getY(), target.getZ())), target, true);
    }
    public Path createPath(Entity target, int reach) { return createPath(target.blockPosition(), reach); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed); }
    public boolean moveTo(Entity target, double speed) { return moveTo(createPath(target, 1), speed); }
    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        this.reach = 1;
        return path != null;
    }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null; }
    public void stop() { path = null; }

    public void tick() {
        if (path == null) return;
        BlockPos target = path.getTarget();
        double dx = mob.getX() - (target.getX() + 0.5), dz = mob.getZ() - (target.getZ() + 0.5);
        if (dx * dx + dz * dz <= (reach + 0.5) * (reach + 0.5) && Math.abs(mob.getY() - target.getY()) < 2.0) path = null;
    }
}
