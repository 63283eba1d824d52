/*
 * Derives, builds and finishes one boss arena: a 71-block-square mirror floor with a barrier roof
 * and outer shell, which becomes a field of book stacks after victory. The record keeps a room
 * center on a 64-block grid, and position() maps it to the arena origin on a 96-block grid, 25
 * blocks lower; every other location derives from that origin. build checks the whole footprint
 * before writing anything. Defeat and completed cleanup are both remembered as marker blocks under
 * the floor, which build and finish read back.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.GridBoss;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The 71×71 library arena with a mirror floor and a barrier shell, filled
/// with book piles once the boss is defeated.
public record ForthcomingArena(BlockPos center) {
    /**
     * Offsets -35 to 35 give 71 columns, and the outermost ring carries the barrier shell.
     */
    public static final int RADIUS = 35;
    private static final int ROOM_SPACING = 96;
    private static final int ROOM_Y_OFFSET = -25;
    private static final int LEGACY_RADIUS = 23;
    private static final int UPDATE = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    private static final int LEGACY_STACK_HEIGHT = 8;

    private record Pile(int x, int z, double radius, int height) {}
    /**
     * Each pile is a cone centered at (x, z) relative to the arena middle, with the given radius
     * and peak height.
     */
    private static final Pile[] PILES = {
        new Pile(0, 0, 5.7, 3),
        new Pile(-9, 6, 3.3, 2),
        new Pile(9, -5, 2.8, 2),
        new Pile(6, 11, 2.6, 2),
        new Pile(-7, -11, 2.5, 2),
        new Pile(-16, -3, 2.0, 1),
        new Pile(18, 5, 2.2, 1),
        new Pile(3, -19, 1.8, 1),
        new Pile(-1, 20, 2.1, 1),
    };

    public static ForthcomingArena at(BlockPos pos) {
        // Y is the grid-cell center found 25 blocks above pos, which undoes ROOM_Y_OFFSET.
        return new ForthcomingArena(new BlockPos(
            sourceAxis(pos.getX()),
            GridSpace.center(pos.offset(0, -ROOM_Y_OFFSET, 0)).getY(),
            sourceAxis(pos.getZ())));
    }

    private static int sourceAxis(int coordinate) {
        // Rounds a world coordinate to the nearest arena slot 8 + 96k and returns the room
        // coordinate 8 + 64k. Example: 200 gives floorDiv(240, 96) = 2, so 136, and arenaAxis(136)
        // gives 200 back.
        return 8 + Math.floorDiv(coordinate - 8 + ROOM_SPACING / 2, ROOM_SPACING) * 64;
    }

    private static int arenaAxis(int coordinate) {
        // Inverse of sourceAxis, turning a room coordinate 8 + 64k into the arena coordinate 8 +
        // 96k.
        return 8 + Math.floorDiv(coordinate - 8, 64) * ROOM_SPACING;
    }

    public BlockPos position() {
        return new BlockPos(arenaAxis(center.getX()), center.getY() + ROOM_Y_OFFSET,
            arenaAxis(center.getZ()));
    }

    private static int floorOffset() {
        // Floor height relative to position(), taken from the TACHYON layout's downward surface.
        return GridBossArenas.Arena.TACHYON.layout().surface(Direction.DOWN);
    }

    public int floorY() { return position().getY() + floorOffset(); }
    public double floorTop() { return floorY() + 1; }
    public int roofY() { return position().getY() + 18; }
    public Vec3 floorCenter() { return Vec3.atBottomCenterOf(floor().above()); }

    public BlockPos exit() { return floor().above().north(32); }
    /**
     * The central pile is 3 blocks high, so this gate sits directly on top of it, 4 above the
     * floor.
     */
    public BlockPos victoryExit() { return floor().above(bookHeight(0, 0) + 1); }
    private BlockPos floor() { return position().atY(floorY()); }
    /**
     * TACHYON_BOUNDARY in the block under the floor center is what marks the boss as beaten.
     */
    private BlockPos marker() { return floor().below(); }
    /**
     * This second marker is written last by finish; together with the victory gate it shows that
     * the book field is complete.
     */
    private BlockPos sceneryMarker() { return marker().east(); }

    public AABB bounds() {
        return AABB.encapsulatingFullBlocks(floor().offset(-RADIUS, 0, -RADIUS),
            position().atY(roofY()).offset(RADIUS, 0, RADIUS));
    }

    /**
     * A 47-block square around center itself, from the floor offset up to 18 above center.
     */
    AABB legacyBounds() {
        return AABB.encapsulatingFullBlocks(center.offset(-LEGACY_RADIUS, floorOffset(), -LEGACY_RADIUS),
            center.offset(LEGACY_RADIUS, 18, LEGACY_RADIUS));
    }

    boolean hasSurface(ServerLevel level) {
        return level.getBlockState(floor()).is(GridBlocks.FORTHCOMING_MIRROR.get())
            || level.getBlockState(floor()).is(GridBlocks.FORTHCOMING_BOOKS.get());
    }

    public boolean contains(Vec3 point) {
        // The horizontal test is strict and measured from the floor block's center; vertically,
        // the point may be up to half a block below the floor top and just above the roof Y.
        Vec3 local = point.subtract(floorCenter());
        return Math.abs(local.x) < RADIUS && Math.abs(local.z) < RADIUS
            && point.y >= floorTop() - 0.5 && point.y < roofY() + 0.1;
    }

    public Vec3 clamp(Vec3 point, double margin) {
        Vec3 origin = floorCenter();
        double limit = RADIUS - margin;
        // Keeps the point at least margin inside the shell and sets it on the bare floor top,
        // ignoring any book stack there.
        return new Vec3(Math.clamp(point.x, origin.x - limit, origin.x + limit), floorTop(),
            Math.clamp(point.z, origin.z - limit, origin.z + limit));
    }

    public boolean defeated(ServerLevel level) {
        return level.getBlockState(marker()).is(GridBlocks.TACHYON_BOUNDARY.get());
    }

    public void markDefeated(ServerLevel level) {
        if (!defeated(level))
            level.setBlockAndUpdate(marker(), GridBlocks.TACHYON_BOUNDARY.get().defaultBlockState());
    }

    public void finish(ServerLevel level) {
        // Returns at once when both victory blocks exist, so repeated calls do nothing.
        if (victoryReady(level)) return;
        markDefeated(level);
        if (level.getBlockState(exit()).is(GridBlocks.FORTHCOMING_GATE.get()))
            level.removeBlock(exit(), false);
        BlockPos origin = floor();
        BlockPos oldExit = origin.above(9);
        Block books = GridBlocks.FORTHCOMING_BOOKS.get();
        BlockState mirror = GridBlocks.FORTHCOMING_MIRROR.get().defaultBlockState();
        BlockState decoration = GridBlocks.FORTHCOMING_BOOK_PILE.get().defaultBlockState();
        // Players resting on books are gathered before any block changes, because the loop below
        // can remove the books under them.
        List<ServerPlayer> supportedPlayers = level.players().stream()
            .filter(candidate -> contains(candidate.position())
                && level.getBlockState(candidate.blockPosition().below()).is(books)).toList();
        if (level.getBlockState(oldExit).is(GridBlocks.FORTHCOMING_GATE.get()))
            level.removeBlock(oldExit, false);
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            BlockPos base = origin.offset(x, 0, z);
            BlockState floorState = level.getBlockState(base);
            // Air, leftover books and old tiles on the floor become mirror; any other block is
            // left in place.
            if (floorState.isAir() || floorState.is(books) || oldTile(floorState))
                level.setBlock(base, mirror, UPDATE);
            // The outer ring keeps only its floor, with no stacks or decorations.
            if (Math.abs(x) == RADIUS || Math.abs(z) == RADIUS) continue;
            int height = bookHeight(x, z);
            for (int y = 1; y <= height; y++) {
                BlockPos at = base.above(y);
                BlockState state = level.getBlockState(at);
                // Entities standing where the books appear are pushed up onto them.
                if (state.isAir() || oldTile(state))
                    level.setBlock(at, Block.pushEntitiesUp(state, books.defaultBlockState(), level, at), UPDATE);
            }
            // Books above the new height, up to eight blocks up, are removed so that taller stacks
            // already there shrink to the current profile.
            for (int y = height + 1; y <= LEGACY_STACK_HEIGHT; y++) {
                BlockPos at = base.above(y);
                if (level.getBlockState(at).is(books)) level.setBlock(at, Blocks.AIR.defaultBlockState(), UPDATE);
            }
            BlockPos top = base.above(height + 1);
            // Decorations skip the center, stay at least six blocks inside the shell, need air on
            // top of the stack, and are chosen by a position hash: about one in 4 on stacks and
            // one in 43 on bare floor, the same for a given spot every time.
            if ((x != 0 || z != 0) && Math.max(Math.abs(x), Math.abs(z)) <= RADIUS - 6
                    && level.getBlockState(top).isAir()
                    && Math.floorMod(Mth.getSeed(base.getX(), base.getY(), base.getZ()), height > 0 ? 4 : 43) == 0)
                level.setBlock(top, decoration, UPDATE);
        }
        // The gate and scenery marker come after the field, so victoryReady turns true only once
        // the whole field is written.
        level.setBlockAndUpdate(victoryExit(), GridBlocks.FORTHCOMING_GATE.get().defaultBlockState());
        level.setBlockAndUpdate(sceneryMarker(), GridBlocks.TACHYON_BOUNDARY.get().defaultBlockState());
        for (ServerPlayer player : supportedPlayers) {
            double y = victoryFooting(player.blockPosition()).getY();
            // A player is moved only when standing above the new stack top and the lowered box
            // collides with nothing; fall distance resets only if the transfer succeeds.
            if (player.getY() > y && level.noCollision(player, player.getBoundingBox().move(0, y - player.getY(), 0))
                    && GridLimits.transfer(player, level, new Vec3(player.getX(), y, player.getZ()),
                        player.getYRot(), player.getXRot()))
                player.resetFallDistance();
        }
        level.playSound(null, victoryExit(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.3F, 1.1F);
    }

    boolean victoryReady(Level level) {
        return level.getBlockState(sceneryMarker()).is(GridBlocks.TACHYON_BOUNDARY.get())
            && level.getBlockState(victoryExit()).is(GridBlocks.FORTHCOMING_GATE.get());
    }

    BlockPos victoryFooting(BlockPos pos) {
        BlockPos actual = position();
        // The footing is the top of the stack under pos, floorY + 1 + bookHeight; at the arena
        // middle that is floorY + 4.
        return pos.atY((int) floorTop() + bookHeight(pos.getX() - actual.getX(), pos.getZ() - actual.getZ()));
    }

    static int bookHeight(int x, int z) {
        int height = 0;
        for (Pile pile : PILES) {
            double distance = Math.hypot(x - pile.x(), z - pile.z());
            // Each pile is a cone of ceil(height * (1 - d / r)); the highest pile wins.
            height = Math.max(height, (int) Math.ceil(pile.height() * (1 - distance / pile.radius())));
        }
        return height;
    }

    boolean build(ServerLevel level) {
        if (hasSurface(level)) {
            // Already built: finish a defeated arena once no dying boss of this room is left in it.
            if (defeated(level) && !victoryReady(level) && level.getEntitiesOfClass(
                    GridBoss.class, bounds(), boss -> boss.roomCenter().equals(center)
                        && boss.isDeadOrDying() && boss.arena() == GridBossArenas.Arena.TACHYON).isEmpty())
                finish(level);
            // An arena that already has its floor reports success whether or not it was finished.
            return true;
        }
        GridLayout old = GridBossArenas.Arena.TACHYON.layout();
        // A win is also read from boundary blocks below the floor in center's column or at the
        // layout ceiling above center, so such a recorded win still leads to finish.
        boolean won = defeated(level)
            || level.getBlockState(center.below(1 - floorOffset())).is(GridBlocks.TACHYON_BOUNDARY.get())
            || level.getBlockState(center.above(old.ceiling())).is(GridBlocks.TACHYON_BOUNDARY.get());
        BlockPos actual = position();
        BlockState mirror = GridBlocks.FORTHCOMING_MIRROR.get().defaultBlockState();
        BlockState wall = Blocks.BARRIER.defaultBlockState();

        // This first pass only checks, and any foreign block in the floor, roof or shell returns
        // false before anything is written, leaving the area untouched.
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            BlockState state = level.getBlockState(floor().offset(x, 0, z));
            if (!state.isAir() && !state.equals(mirror) && !oldTile(state)) return false;
            if (!replaceableBoundary(level.getBlockState(actual.atY(roofY()).offset(x, 0, z)))) return false;
            if (Math.abs(x) == RADIUS || Math.abs(z) == RADIUS)
                for (int y = floorY() + 1; y < roofY(); y++)
                    if (!replaceableBoundary(level.getBlockState(actual.offset(x, y - actual.getY(), z)))) return false;
        }
        // The second pass writes the mirror floor and the barrier roof, plus barrier walls on the
        // outer ring from just above the floor up to just below the roof.
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            level.setBlock(floor().offset(x, 0, z), mirror, UPDATE);
            level.setBlock(actual.atY(roofY()).offset(x, 0, z), wall, UPDATE);
            if (Math.abs(x) == RADIUS || Math.abs(z) == RADIUS)
                for (int y = floorY() + 1; y < roofY(); y++)
                    level.setBlock(new BlockPos(actual.getX() + x, y, actual.getZ() + z), wall, UPDATE);
        }
        // An arena built after a recorded win goes straight to the book field.
        if (won) finish(level);
        return true;
    }

    private static boolean replaceableBoundary(BlockState state) {
        return state.isAir() || state.is(Blocks.BARRIER) || oldTile(state);
    }

    private static boolean oldTile(BlockState state) {
        // These block types count as leftovers that the floor, roof and shell checks allow to be
        // overwritten.
        return state.is(GridBlocks.TACHYON_BOUNDARY.get()) || state.is(GridBlocks.PRIMEVAL_GLASS.get())
            || state.is(GridBlocks.BOSS_GATE.get()) || state.is(Blocks.OXIDIZED_CUT_COPPER)
            || state.is(Blocks.POLISHED_DEEPSLATE);
    }
}
