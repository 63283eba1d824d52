/*
 * Models a round boss chamber whose wall radius is narrowest at mid-height and widest toward floor
 * and roof, centred on one block position. All geometry flows from outerRadius, innerRadius and
 * insideWalls, which containment, shell building, dune shaping and platform fitting share. build()
 * checks that the shell volume is free, moves players out of the wall volume, clears an older
 * shell layout and paints the floor, roof and wall tiles. The roof centre block doubles as the
 * persistent defeat flag, which finishVictory sets before sand and a gate are placed. route()
 * grows seeded platform paths up to three mask faces and then scatters side pads around them.
 */
package com.velnelia.tesseract;

import com.velnelia.registry.AxisBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PrimevalArena {
    public static final float SCALE = 4.35F;
    /**
     * Horizontal half-extent of the room: shell, sand and clearing loops scan x and z over
     * -RADIUS..RADIUS, and the wall profile reaches exactly this radius at its widest rows.
     */
    public static final int RADIUS = 19;
    /**
     * Floor blocks lie at center.y - 22 and roof blocks at center.y + 22, so the enclosed rows run
     * from -21 to 21.
     */
    public static final int HALF_HEIGHT = 22;
    /**
     * Platform height above the floor: paths start at floor + 30 and descend one block per pad.
     */
    public static final int RISE = 30;
    /**
     * route() builds paths in this order, so earlier faces claim space before later ones.
     */
    public static final List<Direction> MASK_FACES = List.of(Direction.SOUTH, Direction.WEST, Direction.EAST);
    private static final double MODEL_CLEARANCE = 7.15;
    private static final double WAIST_RADIUS = 11.05;
    private static final double MOUTH_RADIUS = 17.25;
    /**
     * Subtracted from the outer radius to give the inner radius, so each wall row is roughly one
     * block thick.
     */
    private static final double SHELL_THICKNESS = 1.15;
    private static final int SHOULDER_HEIGHT = 14;
    private static final int CENTRAL_DUNE_HEIGHT = 5;
    private static final String WAVE_TAG = "velnelia.primeval_wave";
    private static final String SUMMON_TAG = "velnelia.primeval_summon";
    /**
     * Block update flags passed to every setBlock call in this class.
     */
    private static final int UPDATE = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    private static final int OFFSET_Z = 32;
    private final BlockPos center;
    /**
     * Stores an immutable copy so a mutable position passed in cannot later shift the room.
     */
    public PrimevalArena(BlockPos center) { this.center = center.immutable(); }

    public BlockPos center() { return center; }
    /**
     * Block centre of the room; distances in withinEnvelope, fits and dropLanes are measured from
     * here, half a block off the integer grid.
     */
    public Vec3 middle() { return Vec3.atCenterOf(center); }
    public double floorTop() { return floorY() + 1; }
    public BlockPos exit() { return floorOrigin().offset(0, 1, -16); }
    /**
     * Spans the floor corner at -19 up to the roof corner at +19, covering the floor disk, the
     * walls and the roof disk.
     */
    public AABB bounds() { return AABB.encapsulatingFullBlocks(floorOrigin().offset(-19, 0, -19), center.offset(19, HALF_HEIGHT, 19)); }

    public BlockPos entry() {
        return center.equals(GridBossArenas.Arena.STASIS.center())
            ? GridBossArenas.Arena.STASIS.entry()
            : center.north(OFFSET_Z);
    }

    public static PrimevalArena at(Level level, Vec3 point) {
        if (GridBossArenas.isolated(level) != GridBossArenas.Arena.STASIS) return null;
        var room = new PrimevalArena(GridSpace.center(BlockPos.containing(point)));
        // Containment is checked before any block is read; the room is returned if its shell or
        // victory markers exist, or if the floor column under the point holds a room block.
        return room.contains(point) && (room.built(level) || room.hasFloor(level, point)) ? room : null;
    }

    /**
     * First wall block east of centre on the middle row: innerRadius(0) = 11.05 - 1.15 = 9.9,
     * rounded up to 10, and insideWalls(10, 0, 0) fails because 100 is not below 98.01.
     */
    private BlockPos collar() { return center.east((int) Math.ceil(innerRadius(0))); }
    /**
     * Roof block one east of the roof centre, which stays glass when the centre becomes the defeat
     * marker.
     */
    private BlockPos roofPanel() { return center.above(HALF_HEIGHT).east(); }

    private boolean hasGlassShell(Level level) {
        var collar = collar();
        return level.hasChunkAt(collar) && level.getBlockState(collar).is(GridBlocks.PRIMEVAL_SHELL_GLASS.get());
    }

    /**
     * Detects an older narrower layout by its wall blocks 12 east and 12 west of centre on the
     * middle row.
     */
    private boolean hasFormerHourglass(Level level) {
        return formerCollar(level, center.east(12)) && formerCollar(level, center.west(12));
    }

    private static boolean formerCollar(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        var state = level.getBlockState(pos);
        return state.is(GridBlocks.PRIMEVAL_GLASS.get()) || state.is(GridBlocks.PRIMEVAL_BOUNDARY.get());
    }

    /**
     * Any of these signs counts as built: the current glass shell, the older layout, a placed
     * victory gate, or a glass roof panel in a loaded chunk.
     */
    private boolean built(Level level) {
        var panel = roofPanel();
        return hasGlassShell(level) || hasFormerHourglass(level) || victoryComplete(level)
            || level.hasChunkAt(panel) && level.getBlockState(panel).is(GridBlocks.PRIMEVAL_GLASS.get());
    }

    private boolean hasFloor(Level level, Vec3 point) {
        // Looks at the floor block directly under the point, at floorY.
        var pos = BlockPos.containing(point.x, floorY(), point.z);
        if (!level.hasChunkAt(pos)) return false;
        var state = level.getBlockState(pos);
        return tile(state) || state.is(GridBlocks.PRIMEVAL_BOUNDARY.get()) || state.is(GridBlocks.PRIMEVAL_VICTORY_SAND.get());
    }

    public boolean contains(Vec3 pos) {
        var local = BlockPos.containing(pos).subtract(center);
        // The floor and roof rows (±22) are included as long as the column lies inside that row's
        // inner radius.
        return Math.abs(local.getY()) <= HALF_HEIGHT && insideWalls(local.getX(), local.getZ(), local.getY());
    }
    public boolean withinEnvelope(Vec3 pos) {
        // Cylinder of radius 19.85 and half-height 22.5 around the block centre, wide enough to
        // include players standing inside the wall volume.
        var delta = pos.subtract(middle());
        return delta.horizontalDistanceSqr() <= (RADIUS + 0.85) * (RADIUS + 0.85)
            && Math.abs(delta.y) <= HALF_HEIGHT + 0.5;
    }

    public static double innerRadius(int relativeY) { return outerRadius(relativeY) - SHELL_THICKNESS; }
    /**
     * Heights beyond 22 are clamped. Up to row 14 the radius eases from 11.05 out to 19; row 7
     * gives rise 0.5, factor 0.5 × 1.41 = 0.705, so 11.05 + 0.705 × 7.95 ≈ 16.65. Above row 14 it
     * curves back by up to 1.75, reaching 17.25 at rows ±22.
     */
    private static double outerRadius(int relativeY) {
        int height = Math.min(HALF_HEIGHT, Math.abs(relativeY));
        if (height <= SHOULDER_HEIGHT) {
            double rise = height / (double) SHOULDER_HEIGHT;
            return WAIST_RADIUS + (rise * (1.82 - 0.82 * rise)) * (RADIUS - WAIST_RADIUS);
        }
        double shoulder = (height - SHOULDER_HEIGHT) / (double) (HALF_HEIGHT - SHOULDER_HEIGHT);
        return RADIUS - 1.75 * smoothStep(shoulder);
    }
    /**
     * Cubic ease: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static double smoothStep(double t) { return t * t * (3 - 2 * t); }

    /**
     * Walks upward from the point's row, clamped to -21..22, while the column is still inside the
     * walls, and returns the absolute y of the first row where it is not, or the roof row.
     */
    public int ceilingAbove(Vec3 point) {
        var local = BlockPos.containing(point).subtract(center);
        int y = Math.clamp(local.getY(), -HALF_HEIGHT + 1, HALF_HEIGHT);
        while (y < HALF_HEIGHT && insideWalls(local.getX(), local.getZ(), y)) y++;
        return center.getY() + y;
    }

    /**
     * Equals center.y + 8, the height of each path's top landing.
     */
    public int topY() { return floorY() + RISE; }
    public int roofY() { return floorY() + HALF_HEIGHT * 2; }
    private int floorY() { return center.getY() - HALF_HEIGHT; }
    private BlockPos floorOrigin() { return center.atY(floorY()); }
    public Vec3 bossFeet() {
        var mid = middle();
        return new Vec3(mid.x, topY() + 2.65 - 14.137499809265137, mid.z);
    }
    public static Vec3 maskAt(Vec3 feet) { return maskAt(feet, Direction.SOUTH); }
    /**
     * Lifts the point by a fixed height and moves it a fixed distance outward toward the given
     * face.
     */
    public static Vec3 maskAt(Vec3 feet, Direction side) {
        return feet.add(0, 14.180999689102173, 0)
            .relative(side, 6.334687361121178);
    }

    /**
     * Box that is 1.04 thick along the facing axis, 3.56 wide across it and 4.22 tall; for SOUTH
     * the axis is Z, so z = 0.52 and x = 1.78.
     */
    public static AABB maskBounds(Vec3 feet, Direction side) {
        var face = maskAt(feet, side);
        double x = side.getAxis() == Direction.Axis.X ? 0.52 : 1.78;
        double z = side.getAxis() == Direction.Axis.Z ? 0.52 : 1.78;
        return AABB.ofSize(face, x * 2, 4.22, z * 2);
    }
    /**
     * Five fixed floor-level points, four to the sides and one to the north, sorted nearest first
     * from the given position.
     */
    public List<Vec3> dropLanes(Vec3 from) {
        var mid = middle();
        return List.of(mid.add(10, 0, 5), mid.add(-10, 0, 5), mid.add(10, 0, -5),
                mid.add(-10, 0, -5), mid.add(0, 0, -10)).stream()
            .map(p -> new Vec3(p.x, floorTop(), p.z))
            .sorted(Comparator.comparingDouble(from::distanceToSqr))
            .toList();
    }

    /**
     * wave() and summon() read these tags back later, so a mob tagged here is recognised as part
     * of the encounter.
     */
    public static void mark(Entity entity, boolean wave) {
        entity.addTag(wave ? WAVE_TAG : SUMMON_TAG);
    }

    public static boolean wave(Entity entity) { return entity.getTags().contains(WAVE_TAG); }
    public static boolean summon(Entity entity) { return entity.getTags().contains(SUMMON_TAG); }
    public static boolean encounterMob(Entity entity) { return wave(entity) || summon(entity); }
    /**
     * Reads the roof centre without a chunk check; either boundary block there counts as defeated.
     */
    public boolean defeated(ServerLevel level) {
        var state = level.getBlockState(victoryMarker());
        return state.is(GridBlocks.PRIMEVAL_BOUNDARY.get()) || state.is(GridBlocks.STASIS_BOUNDARY.get());
    }
    public void markDefeated(ServerLevel level) {
        level.setBlockAndUpdate(victoryMarker(), GridBlocks.PRIMEVAL_BOUNDARY.get().defaultBlockState());
    }
    private BlockPos victoryMarker() { return center.above(HALF_HEIGHT); }
    public BlockPos victoryExit() { return floorOrigin().above(6); }
    /**
     * Prefers the gate at floor + 6 over the older position six south and one above the floor;
     * returns null when neither holds a gate, which is what victoryComplete tests.
     */
    public BlockPos activeVictoryExit(Level level) {
        var crest = victoryExit();
        if (isVictoryGate(level, crest)) return crest;
        var oldExit = floorOrigin().south(6).above();
        return isVictoryGate(level, oldExit) ? oldExit : null;
    }
    private static boolean isVictoryGate(Level level, BlockPos pos) {
        return level.hasChunkAt(pos) && level.getBlockState(pos).is(GridBlocks.PRIMEVAL_GATE.get());
    }
    public boolean victoryComplete(Level level) { return activeVictoryExit(level) != null; }
    /**
     * Sets the standing height to floor top plus the dune height of that column; at the centre
     * duneHeight is 5, giving floorY + 6, the same height as victoryExit, so the gate stands on
     * top of the central dune.
     */
    BlockPos victoryFooting(BlockPos pos) {
        int height = duneHeight(pos.getX() - center.getX(), pos.getZ() - center.getZ());
        return pos.atY((int) floorTop() + height);
    }
    /**
     * Takes the highest of a central cone and four elliptical mounds, truncates it and floors it
     * at 0; columns outside the walls on row -21 get 0. At (9, -6) the northeast mound gives 3.8,
     * so the height is 3.
     */
    private static int duneHeight(int x, int z) {
        if (!insideWalls(x, z, -21)) return 0;
        double central = CENTRAL_DUNE_HEIGHT - Math.max(0, Math.hypot(x, z) - 1.05) / 1.85;
        double northeast = 3.8 - Math.hypot((x - 9) * 0.42, (z + 6) * 0.57);
        double southwest = 3.5 - Math.hypot((x + 8) * 0.5, (z - 7) * 0.44);
        double northwest = 3.1 - Math.hypot((x + 5) * 0.56, (z + 9) * 0.48);
        double southeast = 2.8 - Math.hypot((x - 9) * 0.53, (z - 8) * 0.52);
        return (int) Math.max(0, Math.max(central, Math.max(Math.max(northeast, southwest),
            Math.max(northwest, southeast))));
    }

    // Turns floor tiles within the radius into sand and piles dunes only into air, up to a height
    // that grows with the radius.
    public void spreadVictorySand(ServerLevel level, double radius) {
        var sand = GridBlocks.PRIMEVAL_VICTORY_SAND.get().defaultBlockState();
        // Caps dune height as the radius grows: radius 19.25 gives ceil(5.5) = 6, which never
        // limits the tallest dune of 5, while radius 7 gives 2.
        int heightLimit = (int) Math.ceil(radius / 3.5);
        var origin = floorOrigin();
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            // Skips columns beyond the radius circle or outside the walls on the first row above
            // the floor.
            if (x * x + z * z > radius * radius || !insideWalls(x, z, -21)) continue;
            var floor = origin.offset(x, 0, z);
            var state = level.getBlockState(floor);
            if (tile(state) || state.is(GridBlocks.PRIMEVAL_BOUNDARY.get())) level.setBlock(floor, sand, UPDATE);
            else if (!state.is(sand.getBlock())) continue;
            int height = Math.min(heightLimit, duneHeight(x, z));
            for (int y = 1; y <= height; y++) {
                var pos = floor.above(y);
                var current = level.getBlockState(pos);
                // Only air is filled, and entities standing in the new block are lifted onto it.
                if (current.isAir()) level.setBlock(pos, Block.pushEntitiesUp(current, sand, level, pos), UPDATE);
            }
        }
    }

    public void finishVictory(ServerLevel level) {
        // The gate is placed last, so once it exists, repeated calls return here and do nothing.
        if (victoryComplete(level)) return;
        // The marker is set before repainting so paintShell skips the roof centre; setShellPhase
        // returns early if the floor centre already shows phase 0.
        markDefeated(level); setShellPhase(level, 0);
        // A radius of 19.25 covers every interior column, because the widest inner radius is
        // 17.85.
        spreadVictorySand(level, 19.25); removeLegacyExit(level);
        level.setBlockAndUpdate(victoryExit(), GridBlocks.PRIMEVAL_GATE.get().defaultBlockState());
        level.playSound(null, victoryExit(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.3F, 1.1F);
    }

    private void removeLegacyExit(ServerLevel level) {
        if (level.getBlockState(exit()).is(GridBlocks.BOSS_GATE.get()))
            level.removeBlock(exit(), false);
    }

    // Returns whether the space is, or was just made, this room's closed shell.
    public boolean build(ServerLevel level) {
        // An existing glass shell only needs the old exit gate removed.
        if (hasGlassShell(level)) { removeLegacyExit(level); return true; }
        if (!level.getWorldBorder().isWithinBounds(bounds())) return false;

        boolean oldGate = level.getBlockState(exit()).is(GridBlocks.BOSS_GATE.get());
        boolean formerHourglass = hasFormerHourglass(level);
        // Any earlier layout means players may be standing where new walls will go.
        boolean rebuilding = oldGate || formerHourglass || built(level);
        boolean won = defeated(level);
        var floor = level.getBlockState(floorOrigin());
        // Keeps the current phase stored on the floor centre tile unless the fight is won; a won
        // room repaints at phase 0.
        int phase = !won && floor.is(GridBlocks.PRIMEVAL_CHRONAL.get()) ? floor.getValue(PrimevalTile.MASK) : 0;
        var shell = shell();
        // Gives up without changing anything if a shell position holds a foreign block; legacy
        // blocks are tolerated only when the old gate is present.
        for (var tile : shell) {
            var state = level.getBlockState(tile.pos());
            if (!state.isAir() && (!oldGate || !legacy(state)) && !tile(state) && !state.is(GridBlocks.PRIMEVAL_BOUNDARY.get())
                    && !state.is(GridBlocks.PRIMEVAL_VICTORY_SAND.get())
                    && !state.is(GridBlocks.PRIMEVAL_SHELL_GLASS.get())) return false;
        }
        if (rebuilding) {
            // Players in the envelope whose bounding box centre is outside the walls are moved to
            // the nearest drop lane that has no collision and accepts the transfer; after a win
            // they land on top of the dune.
            for (var player : level.players()) if (withinEnvelope(player.position())
                    && !contains(player.getBoundingBox().getCenter()))
                for (var lane : dropLanes(player.position())) {
                    var landing = won ? Vec3.atBottomCenterOf(victoryFooting(BlockPos.containing(lane))) : lane;
                    if (level.noCollision(player, player.getBoundingBox().move(landing.subtract(player.position())))
                            && GridLimits.transfer(player, level, landing, player.getYRot(), player.getXRot())) {
                        // Stops after the first lane that works, and clears the fall distance so
                        // the jump does no damage.
                        player.resetFallDistance(); break;
                    }
                }
            clearFormerShell(level, formerHourglass);
        }
        // Clears legacy blocks from the interior up to one above the platform height, only where
        // the old gate marked a legacy room.
        if (oldGate) for (var pos : interiorBlocks(topY() + 1)) {
            var replaced = level.getBlockState(pos);
            if (legacy(replaced)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE);
        }
        paintShell(level, shell, phase);
        // Rewrites the marker so a STASIS_BOUNDARY flag becomes PRIMEVAL_BOUNDARY.
        if (won) markDefeated(level);
        removeLegacyExit(level);
        return true;
    }

    /**
     * Removes blocks left by an earlier layout: an older shape of radius 13 + 6h(1.42 - 0.42h),
     * where h = |y|/22, giving 13 at the middle row and about 18.84 at row 21, or a flat radius of
     * 19.
     */
    private void clearFormerShell(ServerLevel level, boolean formerHourglass) {
        for (int y = -HALF_HEIGHT + 1; y < HALF_HEIGHT; y++) {
            double height = Math.abs(y) / (double) HALF_HEIGHT;
            double oldRadius = formerHourglass ? 13 + 6 * height * (1.42 - 0.42 * height) : RADIUS;
            for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
                double distance = x * x + z * z;
                if (distance > (oldRadius + 0.35) * (oldRadius + 0.35)) continue;
                boolean interior = insideWalls(x, z, y);
                // Positions in the new wall band are kept, because paintShell will overwrite them.
                if (!interior && distance <= (outerRadius(y) + 0.35) * (outerRadius(y) + 0.35)) continue;
                boolean formerWall = distance >= (oldRadius - SHELL_THICKNESS) * (oldRadius - SHELL_THICKNESS);
                // Interior positions are cleared only where they fall in the old wall band.
                if (interior && !formerWall) continue;
                var pos = center.offset(x, y, z); var state = level.getBlockState(pos);
                // Room tiles are cleared anywhere in range, but boundary blocks only in the old
                // wall band.
                if (tile(state) || formerWall && state.is(GridBlocks.PRIMEVAL_BOUNDARY.get()))
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE);
            }
        }
    }

    private static boolean legacy(BlockState state) {
        return state.is(AxisBlocks.CHRONOSTONE.get()) || state.is(AxisBlocks.CHRONOBRICK.get()) || state.is(AxisBlocks.DIAL.get())
            || state.is(GridBlocks.GLASS.get()) || state.is(GridBlocks.STASIS_BOUNDARY.get()) || state.is(GridBlocks.TACHYON_BOUNDARY.get());
    }

    /**
     * The comparison is strict, so a column exactly at the inner radius counts as wall.
     */
    public static boolean insideWalls(int x, int z, int relativeY) {
        return x * x + z * z < square(innerRadius(relativeY));
    }
    private static double square(double value) { return value * value; }

    /**
     * Glazed marks side-wall positions, which get glass; floor and roof disk positions get chronal
     * blocks.
     */
    private record ShellTile(BlockPos pos, boolean glazed) {}
    /**
     * Builds full floor and roof disks of radius 19.35 plus every wall block on rows -21..21 that
     * lies within the outer radius and outside the inner radius, with no position listed twice.
     */
    private List<ShellTile> shell() {
        List<ShellTile> result = new ArrayList<>();
        var origin = floorOrigin();
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            double distance = Math.hypot(x, z);
            if (distance > RADIUS + 0.35) continue;
            result.add(new ShellTile(origin.offset(x, 0, z), false));
            result.add(new ShellTile(center.offset(x, HALF_HEIGHT, z), false));
            for (int y = -HALF_HEIGHT + 1; y < HALF_HEIGHT; y++) {
                if (distance <= outerRadius(y) + 0.35 && !insideWalls(x, z, y)) {
                    result.add(new ShellTile(center.offset(x, y, z), true));
                }
            }
        }
        return result;
    }

    public void setShellPhase(ServerLevel level, int p) {
        // The floor centre block serves as the phase indicator; if it already equals the target
        // material, the whole repaint is skipped.
        if (level.getBlockState(floorOrigin()).equals(material(p, false))) return;
        paintShell(level, shell(), p);
    }

    private void paintShell(ServerLevel level, List<ShellTile> shell, int p) {
        var chronal = material(p, false);
        var glass = GridBlocks.PRIMEVAL_SHELL_GLASS.get().defaultBlockState().setValue(PrimevalTile.MASK, p);
        for (var tile : shell) {
            var pos = tile.pos();
            // && binds tighter than ||, so either an interior floor position already turned to
            // sand, or the roof marker once defeated, is left as it is.
            if (pos.getY() == floorY()
                    && insideWalls(pos.getX() - center.getX(), pos.getZ() - center.getZ(), -21)
                    && level.getBlockState(pos).is(GridBlocks.PRIMEVAL_VICTORY_SAND.get())
                    || pos.equals(victoryMarker()) && defeated(level)) continue;
            level.setBlock(pos, tile.glazed() ? glass : chronal, UPDATE);
        }
    }
    // Interior positions of this room from just above the floor up to the given height.
    private Iterable<BlockPos> interiorBlocks(int top) {
        // Returns a fresh stream on each iteration. The ±17 box is enough because the widest inner
        // radius is 17.85 and 18² already exceeds 17.85².
        var origin = floorOrigin();
        return () -> StreamSupport.stream(BlockPos.betweenClosed(
            origin.offset(-17, 1, -17), origin.offset(17, top - floorY(), 17)).spliterator(), false)
            .filter(pos -> insideWalls(pos.getX() - origin.getX(),
                pos.getZ() - origin.getZ(), pos.getY() - center.getY()))
            .iterator();
    }

    /**
     * Removes every chronal or glass tile between the floor and the platform height, which takes
     * away all placed pads.
     */
    public void clearSavedPlatforms(ServerLevel level) {
        for (var pos : interiorBlocks(topY())) {
            var state = level.getBlockState(pos);
            if (tile(state)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE);
        }
    }

    public static BlockState material(int p, boolean slick) {
        // The slick variant is always glass at mask 1, whatever p is.
        if (slick) return glass(1).setValue(PrimevalTile.SLICK, true);
        return GridBlocks.PRIMEVAL_CHRONAL.get().defaultBlockState()
            .setValue(PrimevalTile.MASK, p).setValue(PrimevalTile.SLICK, false);
    }
    public static BlockState glass(int p) {
        return GridBlocks.PRIMEVAL_GLASS.get().defaultBlockState().setValue(PrimevalTile.MASK, p);
    }
    public static boolean tile(BlockState state) {
        return state.is(GridBlocks.PRIMEVAL_CHRONAL.get()) || state.is(GridBlocks.PRIMEVAL_GLASS.get());
    }

    /**
     * Square footprint of size × size blocks on one row. The min corner is center - size/2 and the
     * max is exclusive, so size 2 at x = 10 covers 9..10 and size 3 covers 9..11.
     */
    public record Pad(BlockPos center, int size) {
        private int minX() { return center.getX() - size / 2; }
        private int minZ() { return center.getZ() - size / 2; }
        private int maxX() { return minX() + size; }
        private int maxZ() { return minZ() + size; }
        /**
         * Centre of the footprint, one block above the pad; for even sizes this falls on a block
         * edge.
         */
        public Vec3 surface() { return new Vec3((minX() + maxX()) * 0.5, center.getY() + 1, (minZ() + maxZ()) * 0.5); }
        public AABB bounds() { return new AABB(minX(), center.getY(), minZ(), maxX(), center.getY() + 1, maxZ()); }
        public boolean below(BlockPos pos) {
            return pos.getY() == center.getY() && pos.getX() >= minX() && pos.getX() < maxX()
                && pos.getZ() >= minZ() && pos.getZ() < maxZ();
        }
        public Iterable<BlockPos> blocks() {
            return BlockPos.betweenClosed(new BlockPos(minX(), center.getY(), minZ()),
                new BlockPos(maxX() - 1, center.getY(), maxZ() - 1));
        }
    }
    /**
     * paths run from the floor up to each landing, and pads lists every placed pad, including side
     * pads.
     */
    public record Route(List<List<Pad>> paths, List<Pad> pads) {}
    /**
     * One counter is shared across the whole recursion for a single face, allowing up to 1500
     * tracePath calls.
     */
    private static final class SearchBudget { int remaining = 1500; }

    /**
     * Deterministic for a given seed: 24 seeded attempts, then one with seed 0, each starting from
     * empty occupancy; it throws if all 25 fail.
     */
    public Route route(long seed) {
        var rng = new Random(seed);
        for (int attempt = 0; attempt <= 24; attempt++) {
            if (attempt == 24) rng = new Random(0);
            var occupied = new ArrayList<Pad>();
            var paths = new ArrayList<List<Pad>>();
            for (var side : MASK_FACES) {
                var route = new ArrayList<Pad>();
                // Each landing sits 9 blocks from the floor centre toward its face, at floor + 30.
                var landing = new Pad(floorOrigin().relative(side, 9).above(RISE), 1);
                if (!fits(landing, occupied) || !tracePath(side, landing, route, occupied, rng, new SearchBudget())) break;
                // The walk descends from the landing; reversed, each path runs from the floor up to its mask.
                paths.add(route.reversed());
            }
            // A break above leaves fewer paths, which sends the loop on to the next attempt.
            if (paths.size() != MASK_FACES.size()) continue;
            // Every pad except the final landing may be widened.
            for (var path : paths) widenPath(path, occupied, rng);
            addSidePads(paths, occupied, rng);
            return new Route(paths.stream().map(List::copyOf).toList(), List.copyOf(occupied));
        }
        throw new IllegalStateException("Primeval platforms have no route to all three masks");
    }

    /**
     * Depth-first search that places one pad per level; after RISE pads the last one sits at floor
     * + 1. On failure the pad is popped from both lists, which works because deeper calls have
     * already removed their own additions.
     */
    private boolean tracePath(Direction side, Pad pad, List<Pad> path, List<Pad> occupied,
            Random rng, SearchBudget budget) {
        // The budget counts down even on paths that fail; once it runs out, the whole face fails.
        if (budget.remaining-- <= 0) return false;
        path.add(pad); occupied.add(pad);
        if (path.size() == RISE) return true;
        var steps = steps(side, pad, occupied); Collections.shuffle(steps, rng);
        var mobility = new HashMap<Pad, Integer>(steps.size());
        for (var step : steps) mobility.put(step, steps(side, step, occupied).size());
        // The shuffled stable sort tries the most constrained step first.
        steps.sort(Comparator.comparingInt(mobility::get));
        for (var next : steps) {
            if (tracePath(side, next, path, occupied, rng, budget)) return true;
        }
        occupied.removeLast(); path.removeLast();
        return false;
    }

    /**
     * Candidates are the 16 offsets on the square ring at distance 2, one block lower; with size-1
     * pads that leaves a one-block gap, which reaches() accepts.
     */
    private List<Pad> steps(Direction side, Pad pad, List<Pad> occupied) {
        var steps = new ArrayList<Pad>(16);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            if (Math.abs(x) != 2 && Math.abs(z) != 2) continue;
            var next = new Pad(pad.center().offset(x, -1, z), 1);
            if (sector(side, next.center()) && fits(next, occupied)) steps.add(next);
        }
        return steps;
    }

    // Keeps each face's route inside its own wedge of the arena.
    private boolean sector(Direction side, BlockPos pos) {
        int x = pos.getX() - center.getX(), z = pos.getZ() - center.getZ();
        return switch (side) {
            // Example: for SOUTH, (4, 5) qualifies but (5, 5) does not. The three wedges never
            // overlap, since EAST needs x > z and SOUTH needs z > |x|.
            case SOUTH -> z >= 5 && z >= Math.abs(x) + 1;
            case WEST -> x <= -4 && -x >= z + 1;
            case EAST -> x >= 4 && x >= z + 1;
            default -> false;
        };
    }

    // reaches() decides whether a widened pad still joins its neighbors on the path.
    private void widenPath(List<Pad> path, List<Pad> occupied, Random rng) {
        // The last pad, the landing, is never touched; index 0, the floor-level pad, is checked
        // only against the pad above it.
        for (int i = 0; i < path.size() - 1; i++) {
            var current = path.get(i);
            int preferred = padSize(rng);
            if (preferred == 1) continue;
            // The pad is taken out of occupancy first so it does not collide with itself during
            // fits().
            occupied.remove(current);
            var widened = current;
            // Steps down from the preferred size toward 2 across 49 offsets within ±3; if nothing
            // fits, the original size-1 pad is put back.
            for (int size = preferred; size > 1 && widened == current; size--) {
                var options = new ArrayList<Pad>();
                for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
                    options.add(new Pad(current.center().offset(x, 0, z), size));
                Collections.shuffle(options, rng);
                // Try the offsets nearest the original pad first.
                options.sort(Comparator.comparingInt(p -> p.center().distManhattan(current.center())));
                for (var option : options) {
                    if (fits(option, occupied) && reaches(option, path.get(i + 1))
                            && (i == 0 || reaches(path.get(i - 1), option))) {
                        widened = option;
                        break;
                    }
                }
            }
            path.set(i, widened); occupied.add(widened);
        }
    }

    /**
     * Gives size 1 with 24%, size 2 with 40% and size 3 with 36% probability.
     */
    private static int padSize(Random rng) {
        int choice = rng.nextInt(100);
        return choice < 24 ? 1 : choice < 64 ? 2 : 3;
    }

    // Number of side pads to add beyond the path pads.
    private static final int PRIMARY_TARGET = 30 * 3 + 18;

    // Grows side pads off the paths in up to four passes, spreading the budget across the passes.
    private void addSidePads(List<List<Pad>> paths, List<Pad> occupied, Random rng) {
        var frontier = new ArrayList<Pad>();
        // Side pads grow from every path pad except the landings.
        for (var path : paths) frontier.addAll(path.subList(0, path.size() - 1));
        int target = occupied.size() + PRIMARY_TARGET;
        for (int pass = 0; pass < 4 && occupied.size() < target; pass++) {
            Collections.shuffle(frontier, rng);
            var added = new ArrayList<Pad>();
            // Rounds up the remaining count over the passes left: 108 remaining gives (108 + 3) /
            // 4 = 27, and with 81 left, (81 + 2) / 3 = 27.
            int budget = (target - occupied.size() + 3 - pass) / (4 - pass);
            for (var anchor : frontier) {
                if (added.size() >= budget || occupied.size() >= target) break;
                var neighbor = sidePad(anchor, occupied, rng);
                if (neighbor != null) { occupied.add(neighbor); added.add(neighbor); }
            }
            // A pass that adds nothing ends the growth, since later passes would see the same
            // frontier.
            if (added.isEmpty()) return;
            // New pads join the frontier, so later passes can branch off them.
            frontier.addAll(added);
        }
    }

    // Tries the preferred pad size first and falls back to smaller ones.
    private Pad sidePad(Pad anchor, List<Pad> occupied, Random rng) {
        var positions = new ArrayList<BlockPos>();
        // Candidates lie within ±5 horizontally and ±1 vertically, at Manhattan distance 2 or
        // more, strictly between floorY and topY.
        for (int y = -1; y <= 1; y++) for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) {
            if (Math.abs(x) + Math.abs(z) < 2) continue;
            var pos = anchor.center().offset(x, y, z);
            if (pos.getY() > floorY() && pos.getY() < topY()) positions.add(pos);
        }
        Collections.shuffle(positions, rng);
        int preferred = padSize(rng);
        for (int size = preferred; size >= 1; size--) for (var pos : positions) {
            var pad = new Pad(pos, size);
            if (sideHop(anchor, pad) && fits(pad, occupied)) return pad;
        }
        return null;
    }

    // Side pads differ by at most one block in height; a wider gap is allowed on the same level.
    public static boolean sideHop(Pad a, Pad b) {
        int height = Math.abs(a.center().getY() - b.center().getY());
        int x = gapX(a, b), z = gapZ(a, b);
        // x + z > 0 rejects touching or overlapping footprints. On the same level a gap of (2, 0)
        // gives 4 and passes, while (2, 1) gives 5 and fails; one level apart allows at most (1,
        // 1).
        return height <= 1 && x + z > 0 && x * x + z * z <= (height == 0 ? 4 : 2);
    }

    private boolean fits(Pad pad, List<Pad> existing) {
        var middle = middle();
        // Distance from the block centre to the footprint's far edges: a size-1 pad 9 east of
        // centre gives x = 9.5 and z = 0.5, so the clearance is about 10.01.
        double x = Math.max(Math.abs(pad.minX() - middle.x), Math.abs(pad.maxX() - middle.x));
        double z = Math.max(Math.abs(pad.minZ() - middle.z), Math.abs(pad.maxZ() - middle.z));
        int height = pad.center().getY() - center.getY();
        // The pad's farthest corner must stay inside the walls at its level and the four above it.
        double clearance = Math.hypot(x, z) + 0.5;
        for (int y = height; y <= height + 4; y++) {
            if (clearance > innerRadius(y)) return false;
        }
        double nearX = Math.max(0, Math.max(pad.minX() - middle.x, middle.x - pad.maxX()));
        double nearZ = Math.max(0, Math.max(pad.minZ() - middle.z, middle.z - pad.maxZ()));
        // Pads within three blocks below the boss feet height or higher must keep their nearest
        // edge at least 7.15 blocks horizontally from the centre.
        if (pad.center().getY() + 3 >= bossFeet().y && Math.hypot(nearX, nearZ) < MODEL_CLEARANCE) return false;
        // Overlapping pads need at least five blocks of vertical spacing.
        return existing.stream().allMatch(other -> separated(pad, other)
            || Math.abs(pad.center().getY() - other.center().getY()) >= 5);
    }

    // Consecutive path pads differ by exactly one block in height and are at most one block apart on each axis.
    public static boolean reaches(Pad a, Pad b) {
        if (Math.abs(a.center().getY() - b.center().getY()) != 1) return false;
        int x = gapX(a, b), z = gapZ(a, b);
        // x + z > 0 rejects overlapping or touching footprints, so each step leaves a gap of one
        // block, straight or diagonal.
        return x + z > 0 && x * x + z * z <= 2;
    }

    /**
     * Footprints that share an edge have zero gap on both axes, so they count as not separated.
     */
    public static boolean separated(Pad a, Pad b) { return gapX(a, b) > 0 || gapZ(a, b) > 0; }
    /**
     * Counts empty block columns between the two footprints along x; it is 0 when they overlap or
     * touch.
     */
    private static int gapX(Pad a, Pad b) {
        return Math.max(0, Math.max(a.minX() - b.maxX(), b.minX() - a.maxX()));
    }
    private static int gapZ(Pad a, Pad b) {
        return Math.max(0, Math.max(a.minZ() - b.maxZ(), b.minZ() - a.maxZ()));
    }
}
