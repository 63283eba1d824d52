/*
 * Gives each player a gravity direction of its own and moves, sizes and turns the player to match
 * it. Inside the Grid dimension the direction comes from the cell layout, arenas, bridges or a
 * locked face. Outside it, the direction comes from the charm face. The client decides on flips,
 * wall turns, bridge mounts and charm attaches, applies them at once and sends a GridJumpPayload
 * code. The server checks the code again in acceptInput and either accepts the new position or
 * resyncs the attachment. The FLIP and CHARM_FACE attachments are synced to the owning client,
 * while camera turns and key state live in weak per-player maps on whichever side runs the code.
 */
package com.velnelia.tesseract;

import com.velnelia.client.GridVisuals;
import com.velnelia.item.WeightOfTime;
import com.velnelia.network.GridJumpPayload;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.temporal.TemporalDilationPlayerMovement;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.shift.BlueShift;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.joml.Quaternionf;

/**
 * Static-only holder. The TURNS map is read and written only inside methods synchronized on this
 * class, while the two key-state sets are touched without that lock.
 */
public final class GridGravity {
    /**
     * Must be registered on the mod bus through registerData before FLIP or CHARM_FACE is read or
     * written.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "velnelia");

    /// Gravity face locked for the player inside the Grid, with the tick a flip in progress ends.
    private static final Supplier<AttachmentType<Flip>> FLIP =
            ATTACHMENTS.register("grid_flip", () -> AttachmentType.builder(() -> Flip.NONE)
                    .sync(Flip.CODEC)
                    .build());

    /// Surface the non-Euclidean charm attached the player to outside the Grid; -1 means none (DOWN).
    private static final Supplier<AttachmentType<Integer>> CHARM_FACE =
            ATTACHMENTS.register("charm_face", () -> AttachmentType.builder(() -> -1)
                    .sync(ByteBufCodecs.VAR_INT)
                    .build());

    /// Camera turn per player; weak keys let players that are gone drop out.
    private static final WeakHashMap<Player, Turn> TURNS = new WeakHashMap<>();

    /// Players whose current shift-jump press was already handled, so a held key flips only once.
    private static final Set<Player> HELD_JUMPS = Collections.newSetFromMap(new WeakHashMap<>());

    /// Local players that were sneaking at the start of the tick; they do not latch onto walls.
    private static final Set<Player> SHIFT_BEFORE_TRAVEL = Collections.newSetFromMap(new WeakHashMap<>());

    /// Locked face in the cell at `center` (-1 for none) and the game time a flip expires (0 when settled).
    private record Flip(BlockPos center, int face, long expires) {
        /**
         * A face of -1 is what lockedFace and finishFlip read as "no lock". An expiry of 0 makes
         * inFlip false for any positive game time.
         */
        private static final Flip NONE = new Flip(BlockPos.ZERO, -1, 0L);
        /**
         * Fields are written in center, face, expires order. The `.sync` setup uses it to push
         * every change to the owning client.
         */
        private static final StreamCodec<FriendlyByteBuf, Flip> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Flip::center,
                ByteBufCodecs.VAR_INT, Flip::face,
                ByteBufCodecs.VAR_LONG, Flip::expires,
                Flip::new);
    }

    /// Camera rotation from one alignment to another, smoothstepped over six ticks, plus the body
    /// offset the camera eases out of after a corner.
    private record Turn(Direction face, long tick, Quaternionf from, Quaternionf to,
                        Vec3 cameraOffset) {
        /**
         * Progress is the elapsed ticks plus the partial tick over six, clamped to 0..1, then
         * eased with 3t²−2t³. For example, three ticks in gives t=0.5 and eased 0.5, and 1.5 ticks
         * gives t=0.25 and eased 0.15625. `from` is copied first, so the stored quaternion is left
         * as it was.
         */
        Quaternionf at(long now, float partial) {
            float t = Math.clamp((now - tick + partial) / 6.0F, 0f, 1f);
            return new Quaternionf(from).slerp(to, t * t * (3f - 2f * t));
        }
    }

    /**
     * Every caller places the player with setPos at this center minus half the height along world
     * Y, whatever the face. That makes this center the one point that stays put under any
     * orientation, and all boxes and probes are built around it.
     */
    public static Vec3 body(Player p) {
        return p.position().add(0, p.getBbHeight() / 2.0, 0);
    }

    /// Body center, gravity and height captured before a pose change, so the box can be re-placed
    /// along the current down direction once the height changes.
    public record PoseAnchor(Vec3 body, Direction down, double height) {
        /**
         * Moves the center along `down` by half the height change, so the sole stays on the
         * surface. For example, going from 1.8 to 1.5 tall with down EAST moves the center 0.15
         * toward east.
         */
        Vec3 forHeight(double nextHeight) {
            return body.relative(down, (height - nextHeight) / 2.0);
        }

        /// Keeps the feet on the current surface when the height changed under non-vanilla gravity.
        public void apply(Player player) {
            double nextHeight = player.getBbHeight();
            // Vanilla keeps the feet in place only for world-down gravity, so only the other faces
            // need re-placing. An unchanged height needs nothing.
            if (nextHeight != height && down != Direction.DOWN) {
                Vec3 next = forHeight(nextHeight);
                // Converts the new center back to the stored position by subtracting half the new
                // height on Y.
                player.setPos(next.x, next.y - nextHeight / 2.0, next.z);
            }
        }
    }

    /**
     * Capture this before the pose changes and call apply after it. Capturing after the change
     * would anchor the new height.
     */
    public static PoseAnchor poseAnchor(Player player) {
        return new PoseAnchor(body(player), down(player), player.getBbHeight());
    }

    /// Whether the oriented box of the given pose would fit without applying it.
    public static boolean canFitPose(Player player, Pose pose) {
        PoseAnchor anchor = poseAnchor(player);
        EntityDimensions dimensions = player.getDimensions(pose);
        // Builds the box the new pose would have at the re-anchored center, oriented along the
        // current down.
        AABB next = boundsAt(anchor.forHeight(dimensions.height()), anchor.down, dimensions.height(),
                dimensions.width());
        // The tiny deflate keeps a box that only touches a surface from counting as a collision.
        return player.level().noCollision(player, next.deflate(1e-7));
    }

    public static void registerData(IEventBus bus) {
        ATTACHMENTS.register(bus);
    }

    public static void registerCharm(IEventBus bus) {
        // Runs each tick before movement on both sides.
        bus.addListener(PlayerTickEvent.Pre.class, event -> {
            Player player = event.getEntity();
            if (player.level().isClientSide) {
                // On the client, players not controlled here are skipped entirely, including the
                // detach check. Their state arrives through attachment sync instead.
                if (!player.isControlledByLocalInstance()) return;
                // Records sneaking before travel, so tryCharmWall can refuse attaches while the
                // key is held at tick start.
                if (player.isShiftKeyDown()) SHIFT_BEFORE_TRAVEL.add(player);
                else SHIFT_BEFORE_TRAVEL.remove(player);
            }
            // Drops the charm as soon as any of canUseCharm's conditions stops holding, for
            // example when the player starts sneaking or enters water.
            if (charmFace(player) != Direction.DOWN && !canUseCharm(player)) detachCharm(player);
        });
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, event -> {
            // A respawned player always starts on normal ground.
            if (charmFace(event.getEntity()) != Direction.DOWN) detachCharm(event.getEntity());
        });
    }

    /// The charm works only for a living, unmounted, non-sneaking, non-flying, dry player outside the
    /// Grid, its isolated arenas, traps and blue shift, and only while it is equipped.
    private static boolean canUseCharm(Player player) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger()
                && !player.isShiftKeyDown() && !player.getAbilities().flying
                && !player.isInWater() && !player.isFallFlying()
                && !GridSpace.insideDimension(player)
                && GridBossArenas.isolated(player.level()) == null
                && !SchrodingerTrap.isTrapped(player)
                && !BlueShift.active(player)
                && ChronoItemRegistry.NON_EUCLIDEAN_CHARM.get().isEquippedBy(player);
    }

    private static Direction charmFace(Player player) {
        // A missing attachment and any negative value both mean world-down. Values 0..5 map
        // through the 3D data value order.
        Integer side = player.getExistingDataOrNull(CHARM_FACE);
        return side != null && side >= 0 ? Direction.from3DDataValue(side) : Direction.DOWN;
    }

    private static void detachCharm(Player player) {
        // Clearing the face first makes down() and bounds() report world-down for the rest of this
        // method.
        player.setData(CHARM_FACE, -1);
        // Rebuilds an upright box around the same center. The wall-oriented box had its height on
        // another axis, so the new box can overlap nearby blocks.
        player.setBoundingBox(boundsAt(player, body(player), Direction.DOWN));
        if (!player.level().noCollision(player, player.getBoundingBox())) {
            // Tries up to ten rises of 0.15, at most 1.5 blocks, and takes the first free one. If
            // none is free, the player stays where it is.
            for (int step = 1; step <= 10; step++) {
                double rise = step * 0.15;
                if (player.level().noCollision(player, player.getBoundingBox().move(0, rise, 0))) {
                    player.setPos(player.getX(), player.getY() + rise, player.getZ());
                    break;
                }
            }
        }
        // Clears ground and fall distance so the drop from the wall starts fresh.
        player.setOnGround(false);
        player.resetFallDistance();
    }

    /// Client side: walking into a wall with the charm equipped attaches the player to it and tells
    /// the server which face was taken.
    public static boolean tryCharmWall(Player player, Vec3 input) {
        // Needs the local client, a usable charm and horizontal input above 0.01 squared, about
        // 0.1 in length.
        if (!(player.level().isClientSide() && player.isControlledByLocalInstance() && canUseCharm(player))
                || input.horizontalDistanceSqr() <= 0.01) return false;
        if (SHIFT_BEFORE_TRAVEL.contains(player)) return false;
        Direction from = charmFace(player);
        // Turns input into world space by yaw, then into the current face's frame. The nearest
        // axis of the result is the wall being walked into.
        Vec3 steering = rotate(alignment(from),
                new Vec3(input.x, 0, input.z).yRot(-player.getYRot() * Mth.DEG_TO_RAD));
        Direction wall = Direction.getNearest(steering.x, steering.y, steering.z);
        if (!attachCharm(player, wall)) return false;
        // Codes 6..11 mean a wall step. acceptInput subtracts 6 to get the face back.
        PacketDistributor.sendToServer(new GridJumpPayload(6 + wall.get3DDataValue()));
        return true;
    }

    /// Moves a supported player onto a nearby block surface on another axis. From normal ground the
    /// wall must also reach above head height. The server allows a longer reach than the client.
    private static boolean attachCharm(Player player, Direction surface) {
        Direction from = charmFace(player);
        // World-down is reached only by detaching. A face on the current axis would be the same or
        // the opposite surface, so it is refused.
        if (surface == Direction.DOWN || surface.getAxis() == from.getAxis()) return false;
        // From the ground vanilla's onGround decides. On a wall the sole probe must touch a block.
        if (from == Direction.DOWN ? !player.onGround() : !hasSupport(player, from)) return false;
        AABB current = boundsAt(player, body(player), from);
        // Half the box size along the new surface's axis is the distance from center to box side
        // on that axis.
        double extent = surface.getAxis().choose(
                current.getXsize(), current.getYsize(), current.getZsize()) / 2.0;
        // The server allows nearly twice the client's reach, so a request still passes after the
        // player has drifted a little since the client checked.
        double reach = player.level().isClientSide() ? 0.38 : 0.72;
        int sign = surface.getAxisDirection().getStep();
        Vec3 requested = Vec3.ZERO.relative(surface, reach);
        // Shapes.collide returns how far the box can slide toward the surface, with the sign of
        // the request. Multiplying by the sign gives a positive gap. For example, a wall 0.2 east
        // with reach 0.38 gives 0.2.
        double gap = Shapes.collide(surface.getAxis(), current,
                player.level().getBlockCollisions(player, current.expandTowards(requested)), reach * sign) * sign;
        // A gap at the full reach means nothing was hit, and a negative gap means the box already
        // overlaps.
        if (gap >= reach - 0.001 || gap < 0.0) return false;
        if (from == Direction.DOWN) {
            // This is a slice from 1.001 to 1.5 above the sole, pushed just past the gap into the
            // wall. A one-block-high step therefore cannot be attached to.
            AABB upperFace = new AABB(current.minX, current.minY + 1.001,
                    current.minZ, current.maxX, current.minY + 1.5, current.maxZ);
            if (!hasBlockSupport(player, upperFace.move(Vec3.ZERO.relative(surface, gap + 0.01)))) return false;
        }
        // Moves the center so the new sole sits 0.001 off the wall. For example, extent 0.3, gap
        // 0.1 and height 1.8 give −0.501, so the center ends 0.901 from the wall with half-height
        // 0.9 on that axis.
        Vec3 contact = body(player).relative(surface, extent + gap - player.getBbHeight() / 2f - 0.001);
        AABB rotated = boundsAt(player, contact, surface);
        if (!player.level().noCollision(player, rotated) || !hasSupport(player, contact, surface)) return false;
        // "Onward" is away from the old floor, which on the new wall means up the wall.
        Direction onward = from.getOpposite();
        // The velocity is captured in the old face's plane before anything changes.
        Vec3 velocity = GridMobSurfaces.tangent(player.getDeltaMovement(), from);
        // Must run before CHARM_FACE changes, because it reads orientation() under the old face to
        // start the camera turn.
        rotateAroundCorner(player, from, surface, onward, contact);
        player.setData(CHARM_FACE, surface.get3DDataValue());
        player.setPos(contact.x, contact.y - player.getBbHeight() / 2f, contact.z);
        refreshBounds(player);
        // Speed that was heading into the wall becomes speed up the wall. Speed heading away is
        // dropped, because negatives clamp to zero.
        player.setDeltaMovement(GridMobSurfaces.tangent(velocity, surface)
                .relative(onward, Math.max(0.0, GridPortalGeometry.along(velocity, surface))));
        player.setOnGround(true);
        player.resetFallDistance();
        return true;
    }

    public static boolean active(Player p) {
        // A server player counts only once its game mode and connection exist. Creative players
        // count only when not flying.
        return p.level() != null
                && (GridSpace.insideDimension(p) || charmFace(p) != Direction.DOWN)
                && p.getAbilities() != null
                && (!(p instanceof ServerPlayer sp) || (sp.gameMode != null && sp.connection != null))
                // Skip a client player's very first tick.
                && (!p.level().isClientSide() || p.tickCount != 0)
                && !p.isSpectator()
                && (!p.isCreative() || !p.getAbilities().flying);
    }

    /// Inside a primeval arena the player moves with vanilla physics.
    public static boolean usesVanillaMovement(Player player) {
        return PrimevalArena.at(player.level(), body(player)) != null;
    }

    /// Current gravity direction: the charm face outside the Grid; inside it, vanilla down in
    /// primeval and non-Eye arenas, otherwise the locked face, an inner or outer bridge, or the
    /// nearest face of the cell layout.
    public static Direction down(Player p) {
        // Outside the Grid the charm alone decides.
        if (!GridSpace.insideDimension(p)) return charmFace(p);
        Vec3 body = body(p);
        if (PrimevalArena.at(p.level(), body) != null) return Direction.DOWN;
        BlockPos center = GridBossArenas.gravityCenter(body);
        GridBossArenas.Arena arena = GridBossArenas.atCenter(center);
        if (arena != null && arena != GridBossArenas.Arena.EYE) return Direction.DOWN;
        // Position relative to the center of the cell that gravity is computed for.
        Vec3 v = body.subtract(Vec3.atCenterOf(center));
        GridLayout layout = GridSpace.layout(center);
        boolean inside = layout.contains(v);
        Direction locked = lockedFace(p, center);
        // A lock applies only while the body is inside the cell layout. Outside the layout,
        // bridges and nearest face take over.
        if (locked != null && inside) return locked;
        // Inside the Eye arena there are no bridges or inner bridges, only the nearest layout
        // face.
        if (arena != null) return layout.nearestFace(v);
        Direction inner = GridInnerBridges.support(p.level(), body, center);
        if (inner != null) return inner;
        GridBridges.Link bridge = GridBridges.walkingOn(center, v, layout);
        // Outside the layout, a bridge pulls the player only where a deck block really stands
        // under the body. Inside the layout it pulls the player unconditionally.
        if (bridge != null && !inside
                && GridBridgeBlock.hasDeck(p.level().getBlockState(bridge.deckAt(center, body)))) {
            return bridge.support();
        }
        if (bridge != null && inside) return bridge.support();
        return layout.nearestFace(v);
    }

    /// The locked face, if it belongs to the cell at `center`.
    private static Direction lockedFace(Player player, BlockPos center) {
        Flip flip = currentFlip(player);
        // A lock stored for another cell is ignored, so moving between cells never carries a face
        // over.
        return flip.face >= 0 && flip.center.equals(center)
                ? Direction.from3DDataValue(flip.face) : null;
    }

    /// Starts a flip to the opposite face of the current cell for a supported player; returns the
    /// new face, or null when no flip is possible.
    private static Direction beginFlip(Player player) {
        if (!GridSpace.insideDimension(player) || !active(player)
                || player.isPassenger() || !player.isAlive()) return null;
        Vec3 body = body(player);
        BlockPos center = GridBossArenas.gravityCenter(body);
        GridBossArenas.Arena arena = GridBossArenas.atCenter(center);
        if (arena != null && arena != GridBossArenas.Arena.EYE) return null;
        Vec3 local = body.subtract(Vec3.atCenterOf(center));
        GridLayout layout = GridSpace.layout(center);
        Direction face = down(player);
        // Needs the body inside the layout, no flip already running and a block under the current
        // sole.
        if (!layout.contains(local) || inFlip(player) || !hasSupport(player, face)) return null;
        Direction target = face.getOpposite();
        // The flip ends by itself 90 game ticks from now unless finishFlip sees the target surface
        // earlier.
        lock(player, center, target, player.level().getGameTime() + 90L);
        return target;
    }

    /// Server side of a client request: -1 is a flip jump, 6..11 a wall turn (or charm attach outside
    /// the Grid) and 0..5 a bridge mount. Rejected requests resync the face to the client.
    public static void acceptInput(ServerPlayer player, int face) {
        if (!GridSpace.insideDimension(player)) {
            // Outside the Grid only codes 6..11 do anything.
            boolean step = face >= 6 && face < 12;
            // resetPosition records the moved position as the last accepted one, so the sudden
            // shift is not checked against where the player was.
            if (step && canUseCharm(player)
                    && attachCharm(player, Direction.from3DDataValue(face - 6))) player.connection.resetPosition();
            else if (player.hasData(CHARM_FACE)) player.syncData(CHARM_FACE);
            else player.setData(CHARM_FACE, -1);
            return;
        }
        // Requests from inactive players or from players in primeval arenas are dropped without a
        // resync.
        if (!active(player) || usesVanillaMovement(player)) return;
        if (SchrodingerTrap.isTrapped(player)) {
            syncFace(player);
            return;
        }
        if (face == -1) {
            // The server needs its own view of sneaking as well, otherwise the client's flip is
            // undone by a resync.
            if (!player.isShiftKeyDown() || beginFlip(player) == null) syncFace(player);
            return;
        }
        if (face >= 6 && face < 12) {
            if (turnToWall(player, Direction.from3DDataValue(face - 6))) player.connection.resetPosition();
            else syncFace(player);
            return;
        }
        // Codes 0..5 are bridge mounts. Anything else outside the handled ranges falls through to
        // a resync.
        if (face >= 0 && face < Direction.values().length
                && mountBridge(player, Direction.from3DDataValue(face))) player.connection.resetPosition();
        else syncFace(player);
    }

    private static Flip currentFlip(Player player) {
        Flip flip = player.getExistingDataOrNull(FLIP);
        return flip == null ? Flip.NONE : flip;
    }

    private static void syncFace(ServerPlayer player) {
        // setData on a player without data both creates the empty flip and syncs it.
        if (player.hasData(FLIP)) player.syncData(FLIP);
        else player.setData(FLIP, Flip.NONE);
    }

    /// Jumps away from the current face, or, when sneaking inside the Grid, starts a flip to the
    /// opposite face. Returns true when the vanilla jump must be skipped.
    public static boolean jump(Player player, float power) {
        if (usesVanillaMovement(player)) return false;
        Direction support = down(player);
        Direction flip = null;
        // Only a sneaking local client inside the Grid can start a flip from a jump.
        if (GridSpace.insideDimension(player)
                && player.level().isClientSide() && player.isShiftKeyDown()) {
            // Only the first tick of a held jump may start a flip.
            if (!HELD_JUMPS.add(player)) return true;
            flip = beginFlip(player);
            if (flip != null) GridVisuals.requestFlip();
        }
        // Without a flip and under world-down gravity, vanilla performs the jump.
        if (flip == null && support == Direction.DOWN) return false;
        // Remote copies and zero-power jumps only suppress vanilla. Their velocity arrives from
        // elsewhere.
        if (!player.isControlledByLocalInstance() || power <= 1.0E-5F) return true;
        Direction target = flip == null ? support.getOpposite() : flip;
        Vec3 direction = Vec3.atLowerCornerOf(target.getNormal());
        Vec3 before = player.getDeltaMovement();
        // Replaces the velocity component along the jump direction with `power` and keeps the
        // rest. For example, before (0,−0.08,0) toward UP with power 0.42 has a dot of −0.08, so
        // it adds 0.50 and y becomes 0.42.
        Vec3 launch = before.add(direction.scale(power - before.dot(direction)));
        if (player.isSprinting() && flip == null) {
            // A sprint jump adds 0.2 along the facing in the surface plane, scaled by the
            // time-dilation slow factor. A flip jump gets none.
            Vec3 forward = rotate(alignment(support), Vec3.directionFromRotation(0, player.getYRot()));
            launch = launch.add(forward.scale(0.2 * TemporalDilationPlayerMovement.slowFactor(player)));
        }
        player.setDeltaMovement(launch);
        player.setOnGround(false);
        player.hasImpulse = true;
        // Fires the platform's jump event, which vanilla would have fired for its own jump.
        CommonHooks.onLivingJump(player);
        return true;
    }

    public static void releaseJump(Player player) {
        HELD_JUMPS.remove(player);
    }

    /// Settles the flip state for this tick: a grounded player without a lock locks onto the face it
    /// stands on; a running flip completes when it expires or the target surface is close and
    /// supporting; a lock from another cell or outside the layout is cleared.
    static void finishFlip(Player player, BlockPos center, Vec3 local, GridLayout layout) {
        Flip flip = currentFlip(player);
        // With no lock, a grounded player standing inside the layout of a valid tier locks onto
        // its current face, with no expiry.
        if (flip.face < 0) {
            if (player.onGround() && layout.contains(local) && GridSpace.validTier(center.getY())) {
                Direction support = down(player);
                if (hasSupport(player, support)) lock(player, center, support, 0L);
            }
            return;
        }
        Direction target = lockedFace(player, center);
        // A lock from another cell, or a body outside the layout, ends the lock.
        if (target == null || !layout.contains(local)) {
            clearFlip(player);
            return;
        }
        if (flip.expires > 0L) {
            // A flip completes when its time runs out, or earlier once the target surface is
            // within half the height plus 0.68 and the sole probe touches it.
            boolean complete = player.level().getGameTime() >= flip.expires
                    || surfaceDepth(layout, local, target) < player.getBbHeight() / 2.0 + 0.68
                            && hasSupport(player, target);
            if (complete) lock(player, center, target, 0L);
        }
    }

    static void clearFlip(Player player) {
        // Writes only when a lock exists, avoiding a needless sync.
        if (currentFlip(player).face >= 0) player.setData(FLIP, Flip.NONE);
    }

    /// Locks the player onto the given face of the destination cell after a portal.
    public static void portalFace(ServerPlayer player, BlockPos center, Direction face) {
        // Inactive players keep their state. Otherwise the lock has no expiry and the box is
        // rebuilt at once.
        if (!active(player)) return;
        lock(player, center, face, 0L);
        refreshBounds(player);
    }

    /// Drops any running camera turn so the camera jumps straight to the current alignment.
    public static synchronized void snapCamera(Player player) {
        TURNS.remove(player);
    }

    private static boolean inFlip(Player player) {
        // A settled lock stores 0 and so never counts as flipping.
        return currentFlip(player).expires > player.level().getGameTime();
    }

    private static void lock(Player player, BlockPos center, Direction face, long expires) {
        player.setData(FLIP, new Flip(center, face.get3DDataValue(), expires));
    }

    /// Distance from the local position to the layout surface on the given face.
    static double surfaceDepth(GridLayout layout, Vec3 local, Direction face) {
        // Distance is positive toward the face. For example, EAST with surface 3.5 and local x 1
        // gives 2.5, and WEST with surface −3.5 and x 1 gives 4.5.
        double position = face.getAxis().choose(local.x, local.y, local.z);
        return (layout.surface(face) - position) * face.getAxisDirection().getStep();
    }

    /// Body center standing on the target wall, half the height plus 0.5005 off its surface.
    static Vec3 wallContact(Vec3 body, Direction target, double depth, double height) {
        // For example, a depth of 1.0 and height 1.8 give −0.4005, so the center moves 0.4005 away
        // from the target.
        return body.relative(target, depth - (height / 2.0 + 0.5005));
    }

    /// Turns a supported player onto an adjacent wall of the current cell, keeping the speed
    /// toward the wall as speed away from the old floor.
    private static boolean turnToWall(Player player, Direction target) {
        if (player.isPassenger() || !player.isAlive() || inFlip(player)) return false;
        Vec3 body = body(player);
        BlockPos center = GridBossArenas.gravityCenter(body);
        GridBossArenas.Arena arena = GridBossArenas.atCenter(center);
        if (arena != null && arena != GridBossArenas.Arena.EYE) return false;
        Vec3 local = body.subtract(Vec3.atCenterOf(center));
        GridLayout layout = GridSpace.layout(center);
        Direction face = down(player);
        // Only a face on another axis can be turned onto, and the player must stand inside the
        // layout on a supporting face.
        if (!layout.contains(local) || face.getAxis() == target.getAxis()
                || !hasSupport(player, face)) return false;
        // Only a wall between half a block and the reach away can be turned onto.
        double depth = surfaceDepth(layout, local, target);
        double reach = 1.24;
        // A wall nearer than 0.5 or farther than 1.24 is refused.
        if (depth < 0.5 || depth > reach) return false;
        Vec3 contact = wallContact(body, target, depth, player.getBbHeight());
        AABB next = boundsAt(player, contact, target);
        if (!player.level().noCollision(player, next) || !hasSupport(player, contact, target)) return false;
        Vec3 velocity = GridMobSurfaces.tangent(player.getDeltaMovement(), face);
        Direction onward = face.getOpposite();
        // Measured in the old face's plane. Motion away from the wall becomes zero.
        double speed = Math.max(0.0, GridPortalGeometry.along(velocity, target));
        // Runs before the lock so orientation() still reports the old face when the camera turn
        // starts.
        rotateAroundCorner(player, face, target, onward, contact);
        lock(player, center, target, 0L);
        player.setPos(contact.x, contact.y - player.getBbHeight() / 2.0, contact.z);
        player.setDeltaMovement(GridMobSurfaces.tangent(velocity, target).relative(onward, speed));
        refreshBounds(player);
        player.setOnGround(true);
        // The wall just bumped into is now the floor, so this tick's collision flags are cleared.
        player.horizontalCollision = false;
        player.minorHorizontalCollision = false;
        return true;
    }

    /// Mounts an inner bridge on a horizontal wall from a floor or ceiling, if one is there.
    private static boolean mountBridge(Player player, Direction wall) {
        if (player.isPassenger() || !player.isAlive() || inFlip(player)
                || !wall.getAxis().isHorizontal()) return false;
        Direction from = down(player);
        // Mounting starts only from a floor or ceiling.
        if (from.getAxis() != Direction.Axis.Y) return false;
        BlockPos center = GridSpace.center(BlockPos.containing(body(player)));
        Vec3 landing = GridInnerBridges.mountAt(player, center, from, wall);
        if (landing == null) return false;
        Vec3 previous = player.getDeltaMovement();
        Direction width = GridPortalGeometry.width(wall);
        // The speed onto the bridge is clamped to 0.1..0.38 whatever the approach. For example,
        // 0.05 toward the wall becomes 0.1, and 0.5 becomes 0.38.
        double speed = Math.clamp(GridPortalGeometry.along(previous, wall), 0.1, 0.38);
        // Keeps the sideways speed along the wall's width axis and adds the clamped speed along
        // the old down direction.
        Vec3 velocity = Vec3.ZERO.relative(width, GridPortalGeometry.along(previous, width))
                .relative(from, speed);
        // Here "onward" is the old down direction, unlike the wall turns, where it is the old up.
        rotateAroundCorner(player, from, wall, from, landing);
        lock(player, center, wall, 0L);
        player.setPos(landing.x, landing.y - player.getBbHeight() * 0.5, landing.z);
        refreshBounds(player);
        player.setOnGround(true);
        player.horizontalCollision = false;
        player.minorHorizontalCollision = false;
        player.setDeltaMovement(velocity);
        player.resetFallDistance();
        return true;
    }

    /// Adjusts yaw so the player keeps facing the same way across the corner, and starts a camera
    /// turn from the old orientation to the new surface.
    private static synchronized void rotateAroundCorner(
            Player player, Direction from, Direction to, Direction onward, Vec3 contact) {
        // Read before any change, under the face down() still returns.
        Quaternionf before = orientation(player, 0f);
        float yaw = player.getYRot();
        // Facing direction in world space, in the plane of the old face.
        Vec3 forward = rotate(alignment(from), Vec3.directionFromRotation(0, yaw));
        double outward = GridPortalGeometry.along(forward, to);
        // The part of the facing that pointed into the new surface is turned to point onward along
        // it, and the rest is kept.
        Vec3 onWall = forward.relative(to, -outward).relative(onward, outward);
        Vec3 local = rotate(alignment(to).conjugate(), onWall);
        // Expresses that direction in the new face's frame and takes the yaw that points there,
        // using the yaw convention of atan2(−x, z). The difference is wrapped to ±180.
        float change = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-local.x, local.z)) - yaw);
        player.setYRot(yaw + change);
        // Setting the previous yaw as well stops render interpolation from sweeping across the
        // change.
        player.yRotO = player.getYRot();
        // Applies the yaw change to the starting rotation too, so the view does not jump when the
        // turn begins.
        before.rotateY(change * Mth.DEG_TO_RAD);
        // Camera offset from the new position, limited to 0.85 blocks.
        Vec3 offset = body(player).subtract(contact);
        if (offset.lengthSqr() > 0.85 * 0.85)
                offset = offset.normalize().scale(0.85);
        TURNS.put(player, new Turn(to, player.level().getGameTime(), before, alignment(to), offset));
    }

    public static void refreshBounds(Player player) {
        player.setBoundingBox(bounds(player));
    }

    /// Rotation that maps vanilla down onto the given direction.
    public static Quaternionf alignment(Direction down) {
        // For example, EAST rotates +90° about Z, taking (0,−1,0) to (1,0,0). NORTH rotates +90°
        // about X, taking it to (0,0,−1).
        return switch (down) {
            case DOWN -> new Quaternionf();
            case UP -> new Quaternionf().rotationZ(Mth.PI);
            case EAST -> new Quaternionf().rotationZ(Mth.HALF_PI);
            case WEST -> new Quaternionf().rotationZ(-Mth.HALF_PI);
            case NORTH -> new Quaternionf().rotationX(Mth.HALF_PI);
            case SOUTH -> new Quaternionf().rotationX(-Mth.HALF_PI);
        };
    }

    public static synchronized Quaternionf orientation(Player p, float partial) {
        Direction face = down(p);
        Turn turn = TURNS.get(p);
        long now = p.level().getGameTime();
        // Starts a new turn when the face changed, or when the clock went behind the stored tick.
        // The new turn starts from the old turn's current rotation, so an interrupted turn carries
        // on without a jump. With no previous turn it starts already finished.
        if (turn == null || turn.face != face || now < turn.tick) {
            Quaternionf end = alignment(face);
            Quaternionf start = turn == null ? end : turn.at(now, 0f);
            turn = new Turn(face, now, start, end, Vec3.ZERO);
            TURNS.put(p, turn);
        }
        return turn.at(now, partial);
    }

    public static Vec3 rotate(Quaternionf q, Vec3 v) {
        // Goes through float vectors, so results carry float precision.
        var r = q.transform(v.toVector3f());
        return new Vec3(r.x, r.y, r.z);
    }

    /// Movement for the locally controlled player under oriented gravity: steering is rotated into
    /// the current face, wall turns and bridge mounts are tried first, then the player is moved and
    /// collision, ground and velocity are worked out along the local gravity axis.
    public static void travel(Player p, Vec3 input) {
        // Other players' positions come from the network, so they are never simulated here.
        if (!p.isControlledByLocalInstance()) return;
        Vec3 body = body(p);
        boolean grid = GridSpace.insideDimension(p);
        if (grid) {
            BlockPos center = GridBossArenas.gravityCenter(body);
            // Only cells marked reserved by portal geometry free a player wedged in a ledge. The
            // center is read again after the push.
            if (GridPortalGeometry.reserved(center) && freeLedge(p)) body = body(p);
            // Settles the lock before down() is read, so a lock taken this tick already applies.
            finishFlip(p, center, body.subtract(Vec3.atCenterOf(center)), GridSpace.layout(center));
        }
        Direction face = down(p);
        Vec3 gravity = Vec3.atLowerCornerOf(face.getNormal());
        Vec3 steering = new Vec3(input.x, 0, input.z);
        // Only input longer than 1 is normalized, so diagonals are not faster and gentle analog
        // input stays small.
        if (steering.lengthSqr() > 1) steering = steering.normalize();
        steering = rotate(alignment(face), steering.yRot(-p.getYRot() * Mth.PI / 180f));
        // Outside the Grid a charm attach replaces this tick's movement.
        if (!grid && tryCharmWall(p, input)) return;
        // The client decides on wall turns and bridge mounts and reports them to the server.
        if (grid && p.level().isClientSide() && steering.lengthSqr() > 0.01) {
            Direction wall = Direction.getNearest(steering.x, steering.y, steering.z);
            // The input must push at least 0.12 along the chosen wall.
            if (GridPortalGeometry.along(steering, wall) > 0.12) {
                if (face.getAxis() == Direction.Axis.Y && mountBridge(p, wall)) {
                    PacketDistributor.sendToServer(new GridJumpPayload(wall.get3DDataValue()));
                    return;
                }
                // Wall turns need the player on the ground and not sneaking. Bridge mounts need
                // neither.
                if (!p.isShiftKeyDown() && p.onGround() && turnToWall(p, wall)) {
                    PacketDistributor.sendToServer(new GridJumpPayload(6 + wall.get3DDataValue()));
                    return;
                }
            }
        }
        // The box must match the current face before move() collides with it.
        refreshBounds(p);
        Vec3 velocity = p.getDeltaMovement();
        boolean grounded = p.onGround();
        double groundFactor = grounded
                ? groundFriction(p, body, gravity, velocity.x + steering.x * 0.15) : 1;
        // On the ground, control falls with the cube of friction. At 0.6 it equals getSpeed(), and
        // at 0.98 it is about 0.23 of it. In the air it is a flat 0.02, or 0.026 when sprinting,
        // times the slow factor.
        double control = grounded ? p.getSpeed() * 0.21600002 / (groundFactor * groundFactor * groundFactor)
                : (p.isSprinting() ? 0.026 : 0.02) * TemporalDilationPlayerMovement.slowFactor(p);
        Vec3 requested = velocity.add(steering.scale(control));
        // Weight of Time triples falling speed; the scale is undone on the stored velocity below.
        double rawNormal = requested.dot(gravity);
        double fallScale = rawNormal > 0.0 && WeightOfTime.applies(p) ? 3.0 : 1.0;
        // Only falling toward the current face is tripled. For example, a normal of 0.5 becomes
        // 1.5.
        requested = requested.add(gravity.scale(rawNormal * (fallScale - 1.0)));
        Vec3 before = p.position();
        // Vanilla move() collides the oriented box against the world and may shorten the step.
        p.move(MoverType.SELF, requested);
        Vec3 moved = p.position().subtract(before);
        refreshBounds(p);
        Vec3 wantedTangent = GridMobSurfaces.tangent(requested, face);
        Vec3 movedTangent = GridMobSurfaces.tangent(moved, face);
        double movedNormal = moved.dot(gravity);
        boolean supported = hasSupport(p, face);
        // Any blocked sideways motion counts as a horizontal collision.
        p.horizontalCollision = wantedTangent.distanceToSqr(movedTangent) > 1.0E-6;
        // It counts as minor only while the player still moves in nearly the wanted direction,
        // with a cosine above 0.99.
        p.minorHorizontalCollision = p.horizontalCollision && movedTangent.lengthSqr() > 1.0E-6
                && movedTangent.normalize().dot(wantedTangent.normalize()) > 0.99;
        p.verticalCollision = Math.abs(requested.dot(gravity) - movedNormal) > 1.0E-3;
        p.verticalCollisionBelow = p.verticalCollision && requested.dot(gravity) > 0.0;
        // Ground needs both a touching sole probe and no motion away from the surface beyond
        // 0.001.
        p.setOnGround(supported && movedNormal >= -1.0E-3);
        double strength = p.getGravity();
        // Slow falling caps the pull at 0.01, but only while not moving away from the face.
        if (movedNormal >= 0.0 && p.hasEffect(MobEffects.SLOW_FALLING)) strength = Math.min(strength, 0.01);
        // Dividing by the fall scale keeps the tripling from building up in the stored velocity. A
        // collision along gravity zeroes it.
        double nextNormal = p.verticalCollision ? 0 : movedNormal / fallScale;
        // Sideways speed is damped by friction times 0.91, which is 0.91 in the air. Speed along
        // gravity gets the pull added, is multiplied by 0.98 and is capped at 1.8. For example,
        // 0.5 plus 0.08 gives 0.5684.
        p.setDeltaMovement(movedTangent.scale(groundFactor * 0.91)
                .add(gravity.scale(Math.min(1.8, (nextNormal + strength) * 0.98))));
        // Reset every tick, so this movement never builds up fall damage.
        p.resetFallDistance();
    }

    /// Pushes a player stuck in a portal ledge out toward the ledge's inside, in steps of 0.05 up to
    /// 1.1 blocks, and stops it. Returns whether the player was moved.
    private static boolean freeLedge(Player player) {
        AABB box = bounds(player);
        // A box that is already free needs no help.
        if (player.level().noCollision(player, box)) return false;
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        VoxelShape shape = Shapes.create(box);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState state = player.level().getBlockState(pos);
            if (!state.is(GridBlocks.PORTAL_LEDGE.get())) continue;
            var ledge = state.getCollisionShape(player.level(), pos).move(pos.getX(), pos.getY(), pos.getZ());
            // Only ledges that really overlap the box are considered.
            if (!Shapes.joinIsNotEmpty(shape, ledge, BooleanOp.AND)) continue;
            Direction inward = GridPortalLedge.support(pos).getOpposite();
            // The first free offset of up to 22 steps of 0.05 wins. If none is free, the next
            // overlapping ledge is tried.
            for (int step = 1; step <= 22; step++) {
                Vec3 offset = Vec3.ZERO.relative(inward, step * 0.05);
                if (player.level().noCollision(player, box.move(offset))) {
                    Vec3 clear = player.position().add(offset);
                    player.setPos(clear.x, clear.y, clear.z);
                    player.setDeltaMovement(Vec3.ZERO);
                    return true;
                }
            }
        }
        return false;
    }

    /// Vanilla's sneak edge protection on the current face: each tangential component, then both
    /// together, is shortened until the sole stays on a block.
    public static Vec3 sneakAlongFace(Player player, Vec3 movement, MoverType mover) {
        // Acts only while sneaking and only for self or player movement.
        if (!player.isShiftKeyDown() || mover != MoverType.SELF && mover != MoverType.PLAYER) return movement;
        Direction face = down(player);
        Direction u = GridPortalGeometry.width(face);
        Direction v = GridPortalGeometry.height(face);
        double normal = GridPortalGeometry.along(movement, face);
        // Motion away from the surface, or any motion during a flip, is left alone.
        if (normal < 0.0 || inFlip(player)) return movement;
        AABB probe = soleProbe(player, body(player), face);
        // Does nothing unless the sole already rests on a block.
        if (!hasBlockSupport(player, probe)) return movement;
        double x = GridPortalGeometry.along(movement, u);
        double y = GridPortalGeometry.along(movement, v);
        while (x != 0.0 && !hasBlockSupport(player, probe.move(Vec3.ZERO.relative(u, x)))) x = towardZero(x);
        while (y != 0.0 && !hasBlockSupport(player, probe.move(Vec3.ZERO.relative(v, y)))) y = towardZero(y);
        while ((x != 0.0 || y != 0.0) &&
                !hasBlockSupport(player, probe.move(Vec3.ZERO.relative(u, x).relative(v, y)))) {
            x = towardZero(x);
            y = towardZero(y);
        }
        // The result is rebuilt from the normal part and the two clamped tangent parts.
        return Vec3.ZERO.relative(face, normal).relative(u, x).relative(v, y);
    }

    /**
     * Subtracts 0.05 from the magnitude without crossing zero. For example, 0.12 becomes 0.07,
     * then 0.02, then 0.
     */
    private static double towardZero(double value) { return Math.copySign(Math.max(0.0, Math.abs(value) - 0.05), value); }

    /// Friction of the block under the feet, at least 0.12. Future bridges, and phased time bridges
    /// while moving east, use a friction driven by the bridge's instability instead.
    private static double groundFriction(Player player, Vec3 body, Vec3 gravity, double eastward) {
        // Samples the block half the height plus 0.075 beyond the center along gravity.
        BlockPos support = BlockPos.containing(body.add(gravity.scale(player.getBbHeight() / 2.0 + 0.075)));
        BlockState state = player.level().getBlockState(support);
        if (state.is(GridBlocks.FUTURE_BRIDGE.get())
                || state.is(GridBlocks.TIME_BRIDGE.get()) && state.getValue(GridBridgeBlock.PHASED)
                        && eastward > 0.01) {
            // Divided by 0.91 so that after travel multiplies by 0.91, the damping is 0.55 plus
            // 0.42 times the instability. For example, an instability of 0.5 gives 0.76.
            return (0.55 + 0.42 * GridBridgeBlock.instability(support.getX())) / 0.91;
        }
        // The floor of 0.12 keeps the control formula's cube from shrinking toward zero.
        return Math.max(0.12, state.getFriction(player.level(), support, player));
    }

    public static boolean hasSupport(Player player, Direction face) {
        return hasSupport(player, body(player), face);
    }

    /// Whether any block collision touches a thin probe just beyond the feet on the given face.
    static boolean hasSupport(Player player, Vec3 body, Direction face) {
        return hasBlockSupport(player, soleProbe(player, body, face));
    }

    private static AABB soleProbe(Player player, Vec3 body, Direction face) {
        // The probe's center sits 0.045 past the sole. With its 0.12 thickness, it spans from
        // 0.015 inside to 0.105 beyond the sole, and it is 0.02 narrower than the body so walls
        // touching its sides are ignored.
        Vec3 belowFeet = body.relative(face, player.getBbHeight() / 2.0 + 0.045);
        return boundsAt(belowFeet, face, 0.12, player.getBbWidth() - 0.02);
    }

    private static boolean hasBlockSupport(Player player, AABB probe) {
        // Any collision shape at all counts, including partial blocks.
        return player.level().getBlockCollisions(player, probe).iterator().hasNext();
    }

    public static AABB bounds(Player p) {
        return boundsAt(p, body(p), down(p));
    }

    public static AABB boundsAt(Player p, Vec3 body, Direction face) {
        return boundsAt(body, face, p.getBbHeight(), p.getBbWidth());
    }

    public static AABB boundsAt(Vec3 body, Direction face, double height, double width) {
        Direction.Axis axis = face.getAxis();
        double h = height / 2.0, w = width / 2.0;
        // The height goes on the gravity axis and the width on the other two. For example, EAST
        // with 1.8 by 0.6 gives ±0.9 on x and ±0.3 on y and z.
        return new AABB(body, body).inflate(
                axis == Direction.Axis.X ? h : w,
                axis == Direction.Axis.Y ? h : w,
                axis == Direction.Axis.Z ? h : w);
    }

    public static Vec3 eye(Player p, Vec3 feet, float partial) {
        // Goes from the feet to the center on world Y, then rotates the center-to-eye vector by
        // the current orientation. For example, height 1.8 and eye height 1.62 give 0.72. On EAST,
        // that offset points west.
        double half = p.getBbHeight() / 2.0;
        return feet.add(0, half, 0).add(rotate(orientation(p, partial),
                new Vec3(0, p.getEyeHeight() - half, 0)));
    }

    /// Camera offset left over from the last corner, easing to zero over six ticks.
    public static synchronized Vec3 cameraOffset(Player player, float partial) {
        Turn turn = TURNS.get(player);
        // A turn recorded for another face no longer applies.
        if (turn == null || turn.face() != down(player)) return Vec3.ZERO;
        double age = player.level().getGameTime() - turn.tick() + partial;
        if (age < 0.0 || age >= 6.0) return Vec3.ZERO;
        double t = age / 6.0;
        // The offset fades out with the eased progress, and the min(1, age) factor fades it in
        // over the first tick. For example, at age 3 it is 0.5, and at age 0.5 it is about 0.49.
        return turn.cameraOffset().scale((1.0 - t * t * (3.0 - 2.0 * t)) * Math.min(1.0, age));
    }
}
