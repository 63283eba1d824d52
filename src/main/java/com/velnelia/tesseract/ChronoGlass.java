/*
 * Lights up glass blocks around whatever stands on them and turns each one dark again a few ticks
 * after the last touch. stepOn turns a player or a grounded mob into a reveal point, ripple picks
 * every glass block within two blocks of that point, and illuminate records an expiry time for
 * each position and sets LIT. illuminate and tick share a per-level table of expiry times, so a
 * block kept under foot keeps pushing its expiry forward with only one scheduled tick pending, and
 * tick either waits out the rest or clears LIT.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.PhasingMob;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Glass illuminating itself while anything walks over it.
public final class ChronoGlass extends TransparentBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    private static final int REVEAL_RADIUS = 2;
    private static final int LINGER = 8;
    /**
     * Weak keys let an unloaded ServerLevel be garbage-collected together with its expiry table.
     */
    private static final Map<ServerLevel, Light> LIGHT = new WeakHashMap<>();

    private static final class Light {
        /**
         * Maps a packed BlockPos to the game time after which that block may go dark; an absent
         * key reads as the default value 0, which every check below treats as already expired.
         */
        final Long2LongOpenHashMap until = new Long2LongOpenHashMap();
        /**
         * Game time of the next sweep; it starts at 0, so the first illuminate call sweeps.
         */
        long cleanup;
    }

    public ChronoGlass(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    public static void illuminate(ServerLevel level, BlockPos pos, BlockState state) {
        Light light = LIGHT.computeIfAbsent(level, ignored -> new Light());
        long now = level.getGameTime();
        // Expired entries are swept at most once every 128 ticks, which keeps the table from
        // holding every block ever stepped on.
        if (now >= light.cleanup) {
            light.until.long2LongEntrySet().removeIf(entry -> entry.getLongValue() <= now);
            light.cleanup = now + 128;
        }
        long previous = light.until.put(pos.asLong(), now + LINGER);
        boolean lit = state.getValue(LIT);
        if (!lit) level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_CLIENTS);
        // A tick is scheduled only when none should be pending. Example: touched at 100 (expiry
        // 108, tick due at 108), then touched again at 104, previous is 108 > 104, so nothing new
        // is scheduled; at 108 tick reads expiry 112 and waits 4 more.
        if (!lit || previous <= now) level.scheduleTick(pos, state.getBlock(), LINGER);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        Light light = LIGHT.get(level);
        // A missing table or entry gives a remaining time of zero or less, so the block goes dark.
        long remaining = light == null ? 0 : light.until.get(pos.asLong()) - level.getGameTime();
        // Still inside the linger window, so it waits exactly the rest of it rather than a full
        // LINGER.
        if (remaining > 0) { level.scheduleTick(pos, this, (int) remaining); return; }
        if (light != null) light.until.remove(pos.asLong());
        if (state.getValue(LIT)) level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_CLIENTS);
    }

    /// The point just beyond the player's feet along its current gravity inside
    /// the grid, otherwise half a block below the player.
    private static Vec3 revealOrigin(Player player) {
        return GridSpace.insideDimension(player)
            ? GridGravity.body(player).relative(GridGravity.down(player), player.getBbHeight() / 2 + 0.5)
            : player.position().add(0, -0.5, 0);
    }

    private static Vec3 mobRevealOrigin(Mob mob) {
        if (!mob.isAlive() || !mob.onGround()) return null;
        // Inside the grid, these mob types name their own supporting face, which decides which way
        // is down.
        Direction down = GridSpace.insideDimension(mob)
            ? switch (mob) {
                case PhasingMob phasing -> phasing.gridFace();
                case GridEncounterMob encounter -> encounter.supportFace();
                default -> Direction.DOWN;
            }
            : Direction.DOWN;
        Vec3 feet = down == Direction.DOWN
            ? mob.position()
            : mob.getBoundingBox().getCenter().relative(down, mob.getBbHeight() * 0.5);
        Vec3 outward = Vec3.atLowerCornerOf(down.getNormal());
        // The mob's box is pushed 0.08 into its supporting face and shrunk slightly so that blocks
        // touching only at an edge don't count; a ripple follows only if an overlapped block is
        // glass.
        AABB probe = mob.getBoundingBox().move(outward.scale(0.08)).deflate(1.0E-5);
        BlockPos first = BlockPos.containing(probe.minX, probe.minY, probe.minZ);
        BlockPos last = BlockPos.containing(probe.maxX, probe.maxY, probe.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(first, last)) {
            if (mob.level().getBlockState(pos).is(GridBlocks.GLASS.get())
                && probe.intersects(new AABB(pos)))
                return feet.relative(down, 0.5);
        }
        return null;
    }

    private static boolean inRevealRange(Vec3 block, Vec3 origin) {
        // The epsilon keeps blocks exactly two away inside despite rounding: a center offset
        // (2,0,0) from the origin gives 4.0 ≤ 4.0, while (2,1,0) gives 5 and is left out.
        return block.distanceToSqr(origin) <= REVEAL_RADIUS * REVEAL_RADIUS + 1.0E-6;
    }

    static void ripple(ServerLevel level, Player player) {
        ripple(level, revealOrigin(player));
    }

    static void ripple(ServerLevel level, Mob mob) {
        Vec3 feet = mobRevealOrigin(mob);
        if (feet != null) ripple(level, feet);
    }

    private static void ripple(ServerLevel level, Vec3 origin) {
        BlockPos pos = BlockPos.containing(origin);
        int r = REVEAL_RADIUS;
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-r, -r, -r), pos.offset(r, r, r))) {
            if (!inRevealRange(Vec3.atCenterOf(p), origin) || !level.hasChunkAt(p)) continue;
            BlockState state = level.getBlockState(p);
            // betweenClosed reuses one mutable position, and illuminate keeps pos for the
            // scheduled tick, so a fixed copy is passed.
            if (state.is(GridBlocks.GLASS.get())) illuminate(level, p.immutable(), state);
        }
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (level instanceof ServerLevel server) {
            if (entity instanceof Player player && !player.isSpectator()) ripple(server, player);
            // A mob starts a scan only when tickCount & 3 is 0, so at most once every four ticks.
            if (entity instanceof Mob mob && (mob.tickCount & 3) == 0) ripple(server, mob);
        }
        super.stepOn(level, pos, state, entity);
    }

    @Override protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
        return adjacent.is(this) || super.skipRendering(state, adjacent, side);
    }
}
