/*
 * The face-walking machinery shared by the phasing mobs. It keeps the grid room a mob belongs to
 * and reads the face it stands on and its walking flag from two synced keys the mob hands over.
 * Inside the grid dimension (outside Primeval arenas) the server tick takes over movement: it
 * picks the nearest eligible target in the room, phases onto the target's face when the mob
 * stands on another one, and otherwise walks along its own face to the stand-off distance of its
 * style. The client tick only drives the walk animation on walls, where vanilla does not see the
 * motion. Room, face and rift flag ride along with the mob's NBT.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoSounds;
import com.velnelia.tesseract.GridEncounterSpawns;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.tesseract.PrimevalArena;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Room, face, chase and phase state of one phasing mob. */
public final class PhasingCore {
    /** How close a phasing mob wants to stand to its target, measured along its face. */
    public enum Style {
        /** Walks up to melee reach. */
        CLOSE_IN(1.1),
        /** Keeps a shooting distance, backing off when the target comes closer. */
        HOLD_RANGE(8.0);

        final double standOff;

        Style(double standOff) {
            this.standOff = standOff;
        }
    }

    /** Ticks between two phases onto another face. */
    private static final int PHASE_COOLDOWN = 40;
    /** Blocks per tick walked along a face for each point of the movement-speed attribute. */
    private static final double WALK_SCALE = 0.45;

    private final Mob owner;
    private final Style style;
    private final EntityDataAccessor<Direction> faceKey;
    private final EntityDataAccessor<Boolean> walkingKey;
    /** Set once the mob came out of a rift; kept in NBT. */
    boolean fromRift;
    /** The grid room node the mob walks in; null until mounted or first placed by the tick. */
    private BlockPos room;
    /** Game time before which the mob does not phase again. */
    private long nextPhase;
    private int meleeCooldown;

    public PhasingCore(Mob owner, Style style, EntityDataAccessor<Direction> face,
            EntityDataAccessor<Boolean> walking) {
        this.owner = owner;
        this.style = style;
        this.faceKey = face;
        this.walkingKey = walking;
    }

    /** The face the mob stands on; DOWN is the floor. */
    public Direction face() {
        return owner.getEntityData().get(faceKey);
    }

    public boolean isWalking() {
        return owner.getEntityData().get(walkingKey);
    }

    /** The mob's box standing on its current face, centred half its height above its position. */
    public AABB bounds() {
        return GridMobSurfaces.bounds(owner, owner.position(), face());
    }

    /** Places the mob on a face of a grid room; the face is set first so the new box follows it. */
    public void mount(BlockPos room, Direction face, Vec3 feet) {
        this.room = room.immutable();
        owner.getEntityData().set(faceKey, face);
        owner.getEntityData().set(walkingKey, false);
        owner.setPos(feet);
    }

    /** Whether the core moves the mob: alive, inside the grid dimension and not in a Primeval arena. */
    boolean drives() {
        return owner.isAlive() && GridSpace.insideDimension(owner)
                && PrimevalArena.at(owner.level(), owner.position()) == null;
    }

    /** Players that are neither creative nor spectating, and any living non-chronomantic entity. */
    public static boolean huntable(LivingEntity target) {
        return target.isAlive() && !ChronomalMob.is(target)
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    void clientTick() {
        // Vanilla measures the walk animation from horizontal travel only, which a mob walking up
        // or down a wall barely has, so the synced flag drives it there.
        if (face().getAxis().isHorizontal()) {
            owner.walkAnimation.update(isWalking() ? 0.72F : 0.0F, 0.4F);
        }
    }

    void serverTick() {
        if (!(owner.level() instanceof ServerLevel level) || !drives()) {
            setWalking(false);
            return;
        }
        // The core alone moves the mob in the grid, so pushes and knockback never build up.
        owner.setDeltaMovement(Vec3.ZERO);
        Vec3 body = owner.getBoundingBox().getCenter();
        if (room == null || !GridMobSurfaces.inside(room, body)) {
            room = GridSpace.center(BlockPos.containing(body));
        }
        LivingEntity target = owner.getTarget();
        if (target == null || !target.isAlive() || target.level() != owner.level()
                || !owner.canAttack(target)
                || !GridMobSurfaces.inside(room, target.getBoundingBox().getCenter())) {
            // Targets outside the room are dropped for the nearest eligible player in it, which a
            // paradox decoy may replace.
            target = owner instanceof Monster monster
                    ? GridEncounterSpawns.gridTarget(monster, level, room) : null;
            if (owner.getTarget() != target) {
                owner.setTarget(target);
            }
        }
        if (target == null) {
            setWalking(false);
            return;
        }
        Direction down = GridMobSurfaces.targetFace(room, target);
        if (down != face()) {
            setWalking(false);
            phase(level, down, target);
            return;
        }
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 away = GridMobSurfaces.tangent(body.subtract(center), down);
        // Standing right on the target's line gives no direction; the target's own facing is
        // used instead, so the mob ends up in front of it.
        away = away.lengthSqr() < 1.0e-4 ? GridMobSurfaces.forward(target, down) : away.normalize();
        double speed = owner.getAttributeValue(Attributes.MOVEMENT_SPEED) * WALK_SCALE;
        setWalking(GridMobSurfaces.walk(level, owner, room, down,
                center.add(away.scale(style.standOff)), speed));
        turnTo(target);
    }

    /**
     * Moves the mob onto the target's face, landing straight across from its own body or, failing
     * that, from the midpoint between the two bodies.
     */
    private void phase(ServerLevel level, Direction down, LivingEntity target) {
        long now = level.getGameTime();
        if (now < nextPhase) {
            return;
        }
        nextPhase = now + PHASE_COOLDOWN;
        Vec3 body = owner.getBoundingBox().getCenter();
        Vec3 feet = GridMobSurfaces.landing(level, owner, room, body, down);
        if (feet == null) {
            feet = GridMobSurfaces.landing(level, owner, room,
                    body.add(target.getBoundingBox().getCenter()).scale(0.5), down);
        }
        if (feet == null) {
            return;
        }
        PhasingEnderman.portalBurst(level, body, owner.getBbHeight());
        owner.getEntityData().set(faceKey, down);
        owner.setPos(feet);
        PhasingEnderman.portalBurst(level, owner.getBoundingBox().getCenter(), owner.getBbHeight());
        owner.playSound(ChronoSounds.TEMPORAL_CRACK.get(), 0.5F, 1.4F);
        turnTo(target);
    }

    /** Turns body and head toward the target within the frame of the current face. */
    private void turnTo(LivingEntity target) {
        Vec3 local = GridGravity.rotate(GridGravity.alignment(face()).conjugate(),
                target.getBoundingBox().getCenter().subtract(owner.getBoundingBox().getCenter()));
        float yaw = (float) Math.toDegrees(Math.atan2(-local.x, local.z));
        owner.setYRot(yaw);
        owner.setYBodyRot(yaw);
        owner.setYHeadRot(yaw);
    }

    /**
     * One melee blow per second at a target in reach, never through blocks; for the phasing mobs
     * that fight by hand rather than through a vanilla attack goal.
     */
    void melee() {
        if (meleeCooldown > 0) {
            meleeCooldown--;
        }
        LivingEntity target = owner.getTarget();
        if (meleeCooldown > 0 || target == null || !owner.canAttack(target)
                || !owner.isWithinMeleeAttackRange(target)) {
            return;
        }
        if (owner.level().clip(new ClipContext(owner.getBoundingBox().getCenter(),
                target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getType() != HitResult.Type.MISS) {
            return;
        }
        meleeCooldown = 20;
        owner.swing(InteractionHand.MAIN_HAND);
        owner.doHurtTarget(target);
    }

    private void setWalking(boolean walking) {
        if (isWalking() != walking) {
            owner.getEntityData().set(walkingKey, walking);
        }
    }

    void save(CompoundTag tag) {
        tag.putInt("PhasingFace", face().get3DDataValue());
        if (room != null) {
            tag.putLong("PhasingRoom", room.asLong());
        }
        tag.putBoolean("FromRift", fromRift);
    }

    void load(CompoundTag tag) {
        if (tag.contains("PhasingFace")) {
            owner.getEntityData().set(faceKey, Direction.from3DDataValue(tag.getInt("PhasingFace")));
        }
        room = tag.contains("PhasingRoom") ? BlockPos.of(tag.getLong("PhasingRoom")) : null;
        fromRift = tag.getBoolean("FromRift");
    }
}
