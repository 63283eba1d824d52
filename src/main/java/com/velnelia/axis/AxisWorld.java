/*
 * Moves players between ordinary levels and the grid dimension through axis portals. useSword
 * either breaks a targeted portal or starts folding a targeted black hole, and completePortal is
 * the step that actually places a folded portal. travel sends a player through a portal: into the
 * grid at GridSpace.START, saving a return point in persistent data, or out of it through
 * leaveGrid. Every arrival goes through move. Each successful transfer sets PORTAL_READY_AT, a
 * game-time stamp that travel checks so a player is not bounced straight back. ensureExit keeps
 * one portal at GridSpace.EXIT, and onClone carries the return point across player cloning.
 */
package com.velnelia.axis;

import com.velnelia.entity.AxisPortalEntity;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.temporal.PhaseDodge;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.GridLimits;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.tesseract.GridTravel;

import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Entry and exit for the Fourth Axis, the {@link GridSpace} dimension.
 *
 * <p>A sword swing at a black hole folds it into an {@link AxisPortalEntity}; a swing at an
 * existing portal breaks it. Portals outside the grid lead to the grid's start, and the grid's
 * fixed exit portal returns players to the point saved when they entered.
 */
public final class AxisWorld {
    public static final ResourceKey<Level> DIMENSION = GridSpace.DIMENSION;
    /**
     * Second dimension key treated like the grid: useSword refuses to run there, and leaveGrid
     * never returns a player to it.
     */
    public static final ResourceKey<Level> LEGACY = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("velnelia", "fourth_axis"));
    /**
     * Persistent-data key for the compound holding Level, X, Y, Z and Yaw of where a player
     * entered the grid from.
     */
    private static final String RETURN_POINT = "velnelia.axis_return";
    /**
     * Persistent-data key for the game time before which travel ignores portal contact; each
     * successful transfer pushes it forward.
     */
    private static final String PORTAL_READY_AT = "velnelia.axis_portal_ready_at";
    /**
     * Lock after a portal transfer: 65 ticks, about 3.25 seconds at 20 ticks per second.
     */
    private static final int PORTAL_LOCK_TICKS = 65;
    /**
     * Used both as the look-ray length and as the amount the player's box is inflated when
     * searching for portals and black holes.
     */
    private static final double SWORD_REACH = 16.0;

    private AxisWorld() {}

    /**
     * The bus given must be one that posts PlayerEvent.Clone, or return points are dropped when a
     * player is cloned.
     */
    public static void register(IEventBus bus) {
        bus.addListener(AxisWorld::onClone);
    }

    /** Sword use: breaks a targeted axis portal, or starts folding a targeted black hole into one. */
    public static boolean useSword(ServerPlayer player) {
        // Returns true only when a portal is broken or a fold begins; inside the grid, the legacy
        // dimension, the trial dimension, a trap or an isolated boss arena, nothing happens.
        if (player.isSpectator() || player.isPassenger()) return false;
        ServerLevel level = player.serverLevel();
        if (level.dimension().equals(DIMENSION) || level.dimension().equals(LEGACY)
                || level.dimension().equals(SchrodingerTrial.DIMENSION)
                || SchrodingerTrap.isTrapped(player) || GridBossArenas.isolated(level) != null) {
            return false;
        }
        // Without a loaded grid level there is nowhere for a portal to lead, so none is made.
        if (player.server.getLevel(DIMENSION) == null) return false;

        // Targets are limited to what lies before the first block hit along the look direction;
        // a portal in the way takes precedence over a black hole.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // block is the first collider hit along a 16-block ray, or the ray's end point when
        // nothing is hit; both target searches stop there, so nothing is picked through a wall.
        Vec3 block = level.clip(new ClipContext(eye, eye.add(look.scale(SWORD_REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
        AABB search = player.getBoundingBox().inflate(SWORD_REACH);
        // A portal qualifies when the eye-to-block segment crosses its thin horizontal surface; if
        // several qualify, the one whose position is nearest the eye is broken.
        AxisPortalEntity gate = level.getEntitiesOfClass(AxisPortalEntity.class, search, portal ->
                portalSurface(portal.position()).clip(eye, block).isPresent()).stream()
                .min(Comparator.comparingDouble(portal -> portal.distanceToSqr(eye))).orElse(null);
        if (gate != null) {
            level.playSound(null, gate.blockPosition(), SoundEvents.GLASS_BREAK,
                    SoundSource.BLOCKS, 0.8F, 1.25F);
            gate.discard();
            return true;
        }

        double blockDistance = eye.distanceTo(block);
        // A hole qualifies when its center lies ahead of the eye, no farther along the look ray
        // than the block hit, and within tolerance of the ray. along is the center's projection on
        // the unit look vector, and subtracting look scaled by along leaves the perpendicular
        // offset. tolerance is at least 0.8 and grows with radius: radius 10 gives 2.0, while
        // radius 3 still gives 0.8.
        BlackHole hole = level.getEntitiesOfClass(BlackHole.class, search, candidate -> {
            // The cast expects every BlackHole to implement PortalBlackHole. A non-negative
            // foldedAt marks a hole that is already folding; it is skipped so one hole cannot
            // start two folds.
            if (((PortalBlackHole) candidate).velnelia$foldedAt() >= 0) return false;
            Vec3 relative = candidate.getBoundingBox().getCenter().subtract(eye);
            double along = relative.dot(look);
            double tolerance = Math.max(0.8, candidate.getRadius() * 0.2);
            return along > 0.0 && along <= blockDistance
                    && relative.subtract(look.scale(along)).lengthSqr() <= tolerance * tolerance;
        }).stream()
                .min(Comparator.comparingDouble(candidate ->
                        candidate.getBoundingBox().getCenter().distanceToSqr(eye)))
                .orElse(null);
        if (hole == null) return false;

        // Find the floor below the hole; only upward faces may host the portal.
        Vec3 center = hole.getBoundingBox().getCenter();
        // Casts up to 32 blocks straight down from the hole's center; a miss, a hit on a side or
        // underside, or a failed placement check leaves the hole untouched.
        BlockHitResult ground = level.clip(new ClipContext(center, center.add(0.0, -32.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (ground.getType() != HitResult.Type.BLOCK || ground.getDirection() != Direction.UP
                || !canPlacePortal(level, ground.getLocation())) {
            return false;
        }
        ((PortalBlackHole) hole).velnelia$beginFold(ground.getLocation().y, player.getYRot());
        // Portal use stays locked until the fold has finished.
        player.getPersistentData().putLong(PORTAL_READY_AT,
                level.getGameTime() + PortalBlackHole.CHARGE_TICKS + PortalBlackHole.FALL_TICKS + 8L);
        return true;
    }

    /** Moves a player inside the grid back next to the grid's exit portal. */
    public static boolean recallToPortal(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Only players inside the grid who are not riding, spectating, mid-transfer or trapped can
        // be recalled.
        if (!level.dimension().equals(DIMENSION) || player.isChangingDimension()
                || player.isPassenger() || player.isSpectator() || SchrodingerTrap.isTrapped(player)) return false;

        BlockPos exit = GridSpace.EXIT;
        level.getChunk(exit); // load the exit chunk before searching for a landing spot
        // Aims for two blocks east of the exit so the player lands beside the portal rather than
        // on it; the recall fails when no stand spot is found.
        Vec3 target = PhaseDodge.findStandSpot(level, player, Vec3.atBottomCenterOf(exit.east(2)));
        if (target == null) return false;
        // Recreates the exit portal first if it is gone, so the recalled player always has one to
        // leave by.
        ensureExit(level);
        if (!move(player, level, target, player.getYRot())) return false;
        GridTravel.startAtHome(player);
        // Uses 24 ticks rather than PORTAL_LOCK_TICKS; travel ignores portal contact until then.
        player.getPersistentData().putLong(PORTAL_READY_AT, level.getGameTime() + 24L);
        return true;
    }

    /** The flat, horizontal portal surface a sword swing has to cross. */
    private static AABB portalSurface(Vec3 position) {
        // A 3.3 by 3.3 square, 0.15 thick, resting on the portal's position; it is used only for
        // the swing test in useSword.
        return new AABB(position.x - 1.65,
                position.y,
                position.z - 1.65,
                position.x + 1.65,
                position.y + 0.15,
                position.z + 1.65);
    }

    /**
     * Placement needs all of the following: the supporting block is loaded and inside the world
     * border; no axis portal lies within 2.5 blocks on any axis; a collision box touches a tiny
     * patch just under center; and a 0.6 by 1.8 column above center is free of liquid and block
     * collisions.
     */
    private static boolean canPlacePortal(ServerLevel level, Vec3 center) {
        // Probing 0.01 below center makes a point lying exactly on a top face, such as y 64.0,
        // resolve to the block under it (y 63).
        BlockPos below = BlockPos.containing(center.add(0.0, -0.01, 0.0));
        if (!level.isLoaded(below) || !level.getWorldBorder().isWithinBounds(below)
                || !level.getEntitiesOfClass(AxisPortalEntity.class,
                new AABB(center, center).inflate(2.5)).isEmpty()) return false;
        BlockState supportCandidate = level.getBlockState(below);
        VoxelShape support = supportCandidate.getCollisionShape(level, below);
        // The column starts 0.001 above center so the floor's own top face does not count as a
        // collision.
        AABB portalSpace = new AABB(center.x - 0.3, center.y + 0.001,
                center.z - 0.3, center.x + 0.3,
                center.y + 1.8, center.z + 0.3);
        // The probe box is 0.02 wide and lies between 0.02 and 0.001 below center. The check
        // passes only when some part of the block's collision shape reaches up to center directly
        // beneath it; open parts of a shape fail.
        return !support.isEmpty() && support.toAabbs().stream().anyMatch(shape ->
                shape.move(below).intersects(center.x - 0.01, center.y - 0.02, center.z - 0.01,
                        center.x + 0.01, center.y - 0.001, center.z + 0.01))
                && !level.containsAnyLiquid(portalSpace)
                && level.noBlockCollision(null, portalSpace);
    }

    public static boolean completePortal(ServerLevel level, Vec3 center, float yaw) {
        // Placement is checked again because the world may have changed since useSword checked it
        // when the fold began.
        if (!canPlacePortal(level, center) || !spawnPortal(level, center, yaw, true)) return false;
        level.playSound(null, BlockPos.containing(center), SoundEvents.GLASS_BREAK,
                SoundSource.BLOCKS, 1.1F, 0.85F);
        return true;
    }

    /**
     * Returns false when the entity cannot be created or the level refuses it; fullyFormed is true
     * for folded portals and false for the grid's exit portal.
     */
    private static boolean spawnPortal(ServerLevel level, Vec3 center, float yaw, boolean fullyFormed) {
        AxisPortalEntity portal = ChronoEntityTypeRegistry.AXIS_PORTAL.get().create(level);
        if (portal == null) return false;
        portal.moveTo(center.x, center.y, center.z, yaw, 0.0F);
        if (fullyFormed) portal.markFormed();
        return level.addFreshEntity(portal);
    }

    public static void travel(ServerPlayer player, AxisPortalEntity portal) {
        ServerLevel source = player.serverLevel();
        long now = source.getGameTime();
        CompoundTag data = player.getPersistentData();
        // Portal contact is ignored until the ready time passes, and always while riding; a player
        // who never travelled has no stamp, which reads as 0.
        if (now < data.getLong(PORTAL_READY_AT) || player.isPassenger()) return;

        // Inside the grid, every portal leads out to the saved return point.
        if (source.dimension().equals(DIMENSION)) {
            leaveGrid(player);
            return;
        }

        ServerLevel grid = player.server.getLevel(DIMENSION);
        if (grid == null) return;
        BlockPos start = GridSpace.START;
        grid.getChunk(start);
        // Gives up before anything is saved when no stand spot exists at the grid's start.
        Vec3 arrival = PhaseDodge.findStandSpot(grid, player, Vec3.atBottomCenterOf(start));
        if (arrival == null) return;
        ensureExit(grid);

        // The return spot is 2.5 blocks behind the portal along its facing. For example, yaw 0
        // faces +Z, so a portal at z 10 returns to about z 7.5; without a stand spot there, the
        // player's current position is used.
        Vec3 forward = Vec3.directionFromRotation(0.0F, portal.getYRot());
        Vec3 ret = PhaseDodge.findStandSpot(source, player, portal.position().subtract(forward.scale(2.5)));
        if (ret == null) ret = player.position();
        // Built now but stored only after the transfer succeeds, so a failed move keeps any
        // earlier return point.
        CompoundTag nonAxisReturn = new CompoundTag();
        nonAxisReturn.putString("Level", source.dimension().location().toString());
        nonAxisReturn.putDouble("X", ret.x);
        nonAxisReturn.putDouble("Y", ret.y);
        nonAxisReturn.putDouble("Z", ret.z);
        nonAxisReturn.putFloat("Yaw", player.getYRot());

        // Arrival always faces yaw 0, whatever direction the player had.
        if (move(player, grid, arrival, 0.0F)) {
            data.put(RETURN_POINT, nonAxisReturn);
            GridTravel.startAtHome(player);
            data.putLong(PORTAL_READY_AT, now + PORTAL_LOCK_TICKS);
        }
    }

    public static void leaveGrid(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        // Falls back to the overworld's shared spawn when the saved level id does not parse, names
        // no loaded level, names the grid or legacy dimension, or has no stand spot near the saved
        // point.
        CompoundTag ret = data.getCompound(RETURN_POINT);
        ResourceLocation id = ResourceLocation.tryParse(ret.getString("Level"));
        ServerLevel destination = id == null ? null
                : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        Vec3 target = null;
        if (destination != null && !destination.dimension().equals(DIMENSION)
                && !destination.dimension().equals(LEGACY)) {
            Vec3 saved = new Vec3(ret.getDouble("X"), ret.getDouble("Y"), ret.getDouble("Z"));
            // Loads the saved point's chunk before searching it for a stand spot.
            destination.getChunk(BlockPos.containing(saved));
            target = PhaseDodge.findStandSpot(destination, player, saved);
        }
        // Without a usable saved return point, fall back to the overworld spawn.
        if (target == null) {
            destination = player.server.overworld();
            target = Vec3.atBottomCenterOf(destination.getSharedSpawnPos());
        }
        // Keeps the saved yaw even on the spawn fallback. The return point is cleared only after a
        // successful move, so a failed one can be retried.
        if (move(player, destination, target, ret.getFloat("Yaw"))) {
            data.putLong(PORTAL_READY_AT, now + PORTAL_LOCK_TICKS);
            data.remove(RETURN_POINT);
        }
    }

    private static boolean move(ServerPlayer player, ServerLevel destination, Vec3 position, float yaw) {
        // Succeeds only if GridLimits accepts the transfer and the player really ended up in the
        // destination level.
        if (!GridLimits.transfer(player, destination, position, yaw, 0.0F)
                || player.level() != destination) return false;
        // Clearing velocity and fall distance stops momentum or a fall from before the transfer
        // from carrying over into the arrival.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        sound(destination, position);
        return true;
    }

    private static void ensureExit(ServerLevel grid) {
        BlockPos exit = GridSpace.EXIT;
        grid.getChunk(exit); // load the exit chunk so an existing portal there can be found
        // Any portal within one block of the exit block counts, so repeated calls never stack a
        // second exit; a new one is made not fully formed and facing yaw 0.
        if (grid.getEntitiesOfClass(AxisPortalEntity.class, new AABB(exit).inflate(1.0)).isEmpty()) {
            spawnPortal(grid, Vec3.atBottomCenterOf(exit), 0.0F, false);
        }
    }

    /**
     * Sends a player straight to the grid start without a stand-spot search and without saving a
     * return point, so a later leaveGrid uses whatever return point was already stored, or spawn.
     */
    public static void enterGrid(ServerPlayer player) {
        ServerLevel grid = player.server.getLevel(DIMENSION);
        if (grid == null) return;
        grid.getChunk(GridSpace.START);
        ensureExit(grid);
        if (move(player, grid, Vec3.atBottomCenterOf(GridSpace.START), player.getYRot())) {
            GridTravel.startAtHome(player);
            player.getPersistentData().putLong(PORTAL_READY_AT, grid.getGameTime() + PORTAL_LOCK_TICKS);
        }
    }

    /**
     * Copies the return point onto the new player entity when a player is cloned so it survives
     * the clone; the copy keeps the two entities from sharing one tag.
     */
    private static void onClone(PlayerEvent.Clone event) {
        CompoundTag data = event.getOriginal().getPersistentData();
        if (data.contains(RETURN_POINT)) {
            event.getEntity().getPersistentData().put(RETURN_POINT, data.getCompound(RETURN_POINT).copy());
        }
    }

    /**
     * Arrival sound for every successful transfer, played at the landing position.
     */
    private static void sound(ServerLevel level, Vec3 position) {
        level.playSound(null, position.x, position.y, position.z,
                ChronoSounds.TEMPORAL_RELEASE.get(), SoundSource.BLOCKS, 1.0F, 0.86F);
    }
}
