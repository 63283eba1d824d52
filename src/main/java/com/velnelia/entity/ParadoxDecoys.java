/*
 * Keeps a static table of active decoy groups, keyed by the UUID of the caster, with at most one
 * group per caster because a new cast replaces the old group. spawn asks plan for one destination
 * for the caster and three decoy spots around it, spawns the decoys, moves the caster, records the
 * group and, for players, turns mobs that were chasing the caster onto the decoys. Mob targeting
 * events pass through redirect while a group exists. Decoys detonate when struck, through trigger,
 * or when a parasite's fuse runs out in tickParasiteMirage. The leave, tick and stop handlers keep
 * the shared table in step with the world.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.temporal.ParadoxDamageSource;
import com.velnelia.temporal.TimeParadox;
import com.velnelia.temporal.TimeParadoxBlast;
import com.velnelia.tesseract.GridEncounterSpawns;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridLimits;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.tesseract.PrimevalArena;

import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Spawns and tracks paradox decoys that divert enemy targeting and burst when struck. */
public final class ParadoxDecoys {
    /**
     * Three decoys per cast. spawn fails unless all three are created and added.
     */
    public static final int COUNT = 3;
    /**
     * Decoy lifetime in ticks, added to the game time at spawn. Cast at tick 1000, the decoys
     * expire at tick 1240.
     */
    public static final int LIFE_TICKS = 240;
    /**
     * Only a parasite caster gets a fuse. Cast at tick 1000, its decoys burst at tick 1060.
     */
    public static final int PARASITE_FUSE_TICKS = 60;
    public static final float BASE_DAMAGE = 18.0F;
    public static final int PARADOX_TICKS = 100;
    public static final double BLAST_RADIUS = 3.0;

    /**
     * Squared bounds of the ring, so a spot counts only if it is between 3 and 7 blocks from its
     * centre.
     */
    private static final double MIN_DISTANCE_SQUARED = 9.0;
    private static final double MAX_DISTANCE_SQUARED = 49.0;
    /**
     * Shared across every level, and cleared only per entry or when the server stops.
     */
    private static final Map<UUID, Group> ACTIVE = new HashMap<>();

    /** Copies whose owner left the level; discarded after the server tick. */
    private static final List<ParadoxDecoyEntity> DISCARD_AFTER_TICK = new ArrayList<>();

    private ParadoxDecoys() {
    }

    private record Plan(Direction down, Vec3 owner, List<Vec3> copies) {
    }

    private record Group(List<ParadoxDecoyEntity> copies, long burstAt) {
    }

    public static boolean canSpawn(ServerLevel level, LivingEntity caster) {
        return plan(level, caster) != null;
    }

    /** Returns true while the parasite's mirage fuse runs; once it ends, the living copies detonate. */
    static boolean tickParasiteMirage(ServerLevel level, GridEncounterMob parasite, long time) {
        // A missing group, or one with no living copy, ends the mirage. A group whose copies all
        // died stays in the map until its owner leaves.
        Group group = ACTIVE.get(parasite.getUUID());
        if (group == null || group.copies.stream().noneMatch(Entity::isAlive)) {
            return false;
        }
        if (time < group.burstAt) {
            return true;
        }
        // The group is removed before the copies detonate, so redirect and waitingForDiscovery
        // stop seeing it.
        ACTIVE.remove(parasite.getUUID());
        for (ParadoxDecoyEntity copy : group.copies) {
            if (copy.isAlive()) {
                detonate(level, copy, null);
            }
        }
        return false;
    }

    static void revealParasite(GridEncounterMob parasite) {
        clearGroup(parasite.getUUID());
    }

    static boolean waitingForDiscovery(GridEncounterMob parasite) {
        return ACTIVE.containsKey(parasite.getUUID());
    }

    /**
     * Needs a plan from plan, which only players and parasite mobs can get. The damage value is
     * stored on each decoy and used when it bursts.
     */
    public static boolean spawn(ServerLevel level, LivingEntity source, float damage) {
        Plan plan = plan(level, source);
        if (plan == null) {
            return false;
        }
        var copies = new ArrayList<ParadoxDecoyEntity>(COUNT);
        for (Vec3 point : plan.copies) {
            var copy = ChronoEntityTypeRegistry.PARADOX_DECOY.get().create(level);
            if (copy == null) {
                // A failed create or a refused add stops the loop. The size check below then
                // discards whatever was already spawned.
                break;
            }
            copy.configure(source, plan.down, level.getGameTime() + LIFE_TICKS, damage);
            copy.moveTo(point.x, point.y, point.z, source.getYRot(), source.getXRot());
            if (!level.addFreshEntity(copy)) {
                break;
            }
            copies.add(copy);
        }
        // A failed move of the caster also cancels the whole cast, so decoys never exist without
        // the caster standing at its planned spot.
        if (copies.size() != COUNT || !relocate(level, source, plan.owner)) {
            copies.forEach(Entity::discard);
            return false;
        }
        // Player groups never reach a burst time. Only tickParasiteMirage reads burstAt, and only
        // for parasites.
        long burstAt = source instanceof GridEncounterMob
                ? level.getGameTime() + PARASITE_FUSE_TICKS
                : Long.MAX_VALUE;
        Group previous = ACTIVE.put(source.getUUID(), new Group(copies, burstAt));
        // A new cast replaces the copies of the previous one.
        if (previous != null) {
            previous.copies.forEach(Entity::discard);
        }
        if (source instanceof Player) {
            for (ParadoxDecoyEntity copy : copies) {
                Vec3 center = copy.getBoundingBox().getCenter();
                level.sendParticles(ChronoParticleRegistry.TEMPORAL_MOTE.get(), center.x,
                        center.y, center.z, 8, 0.25, 0.55, 0.25, 0.0);
            }
            // Nearby mobs already targeting the caster switch to a decoy.
            for (Mob mob : level.getEntitiesOfClass(Mob.class, source.getBoundingBox().inflate(30.0),
                    candidate -> candidate.getTarget() == source)) {
                // redirect returns the nearest decoy the mob can attack, or the caster when there
                // is none, and the target only changes in the first case.
                var target = redirect(mob, source);
                if (target != source) {
                    mob.setTarget(target);
                }
            }
        }
        return true;
    }

    private static boolean relocate(ServerLevel level, LivingEntity source, Vec3 destination) {
        if (source instanceof GridEncounterMob mob) {
            // The mob's own shift is treated as always succeeding.
            mob.mirageShift(level, destination);
            return true;
        }
        if (source instanceof ServerPlayer player && GridSpace.insideDimension(player)) {
            // Inside the grid dimension, players are moved through GridLimits.
            return GridLimits.transfer(player, level, destination, player.getYRot(), player.getXRot());
        }
        TemporalBlink.move(source, destination);
        // Success means the caster ended up within 0.1 block (squared distance 0.01) of the
        // planned spot.
        return source.position().distanceToSqr(destination) < 0.01;
    }

    private static Plan plan(ServerLevel level, LivingEntity source) {
        boolean player = source instanceof ServerPlayer;
        // Only server players and parasite mobs can cast, and every other entity gets null.
        if (!player && !(source instanceof GridEncounterMob mob
                && mob.kind() == GridEncounterMob.Kind.PARASITE)) {
            return null;
        }
        var down = source instanceof ServerPlayer serverPlayer && GridGravity.active(serverPlayer)
                ? GridGravity.down(serverPlayer)
                : Direction.DOWN;
        var size = player
                ? ChronoEntityTypeRegistry.PARADOX_DECOY.get().getDimensions()
                : source.getType().getDimensions();
        boolean grid = GridSpace.insideDimension(source);
        PrimevalArena chamber = source instanceof GridEncounterMob mob
                ? GridEncounterSpawns.primevalRoom(mob) : null;
        Vec3 sourceCenter = source.getBoundingBox().getCenter();
        // The room applies only inside the grid dimension and outside a primeval chamber. A caster
        // standing outside its room's layout cannot cast.
        BlockPos room = grid && chamber == null ? GridSpace.center(BlockPos.containing(sourceCenter)) : null;
        if (room != null && !GridSpace.layout(room).contains(sourceCenter.subtract(Vec3.atCenterOf(room)))) {
            return null;
        }

        // The seed comes from the caster and the game time, so canSpawn and spawn called in the
        // same tick produce the same plan.
        var random = RandomSource.create(source.getUUID().getLeastSignificantBits()
                ^ level.getGameTime());
        var alignment = GridGravity.alignment(down);
        Vec3 origin = source.position();
        var candidates = new ArrayList<Vec3>(40);
        // There are 52 tries and each adds at most one spot. The planar radius is 3.02 + [0,
        // 3.93), so between 3.02 and 6.95 blocks.
        for (int attempt = 0; attempt < 52; attempt++) {
            // Random point on a ring around the caster; players also try raised and lowered heights.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double planar = 3.02 + random.nextDouble() * 3.93;
            // Parasites float, so they get one random height within ±1.5. Players stay level but
            // retry at ±1 and ±2 blocks to find standing ground.
            double vertical = player ? 0.0 : (random.nextDouble() - 0.5) * 3.0;
            Vec3 cardinal = new Vec3(Math.cos(angle) * planar, vertical, Math.sin(angle) * planar);
            double[] offsets = player ? new double[] {0.0, 1.0, -1.0, 2.0, -2.0} : new double[] {0.0};
            for (double y : offsets) {
                // The offset is turned into the caster's gravity frame, so under altered gravity
                // "up" follows down's opposite.
                Vec3 point = origin.add(GridGravity.rotate(alignment, cardinal.add(0.0, y, 0.0)));
                if (inRing(origin, point) && valid(level, source, point, size, down, room, chamber, player)) {
                    candidates.add(point);
                    break;
                }
            }
        }
        // Each candidate is tried in turn as the caster's destination. The decoys must sit 3 to 7
        // blocks from that destination, not from the origin, and at least 1.5 blocks apart (2.25
        // squared). A candidate never counts as its own copy, because its distance of 0 is inside
        // the ring's inner bound. The first destination that gathers three such spots wins.
        for (Vec3 owner : candidates) {
            var copies = new ArrayList<Vec3>(COUNT);
            for (Vec3 candidate : candidates) {
                if (!inRing(owner, candidate)) {
                    continue;
                }
                boolean separated = copies.stream().noneMatch(copy -> copy.distanceToSqr(candidate) < 2.25);
                if (separated) {
                    copies.add(candidate);
                    if (copies.size() == COUNT) {
                        return new Plan(down, owner, copies);
                    }
                }
            }
        }
        return null;
    }

    private static boolean valid(
            ServerLevel level, LivingEntity source, Vec3 feet, EntityDimensions size, Direction down,
            BlockPos room, PrimevalArena chamber, boolean grounded
    ) {
        // The body box is centred half a height along the gravity axis, the same way
        // ParadoxDecoyEntity builds its box.
        Vec3 center = feet.add(0.0, size.height() / 2.0F, 0.0);
        AABB body = GridGravity.boundsAt(center, down, size.height(), size.width());
        BlockPos pos = BlockPos.containing(center);
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(body)
                || !level.noCollision(source, body) || level.containsAnyLiquid(body)) {
            return false;
        }
        // Both corners of the box must lie inside the chamber, so the whole body stays in the
        // arena.
        if (chamber != null && (!chamber.contains(new Vec3(body.minX, body.minY, body.minZ))
                || !chamber.contains(new Vec3(body.maxX, body.maxY, body.maxZ)))) {
            return false;
        }
        if (room != null) {
            Vec3 centerOrigin = Vec3.atCenterOf(room);
            var layout = GridSpace.layout(room);
            if (!layout.contains(new Vec3(body.minX, body.minY, body.minZ).subtract(centerOrigin))
                    || !layout.contains(new Vec3(body.maxX, body.maxY, body.maxZ).subtract(centerOrigin))) {
                return false;
            }
            // The portal position is the room centre plus the layout's core offset. Spots whose
            // centre is within 3.4 of it by GridSpace.radius are rejected.
            Vec3 portal = centerOrigin.add(Vec3.atLowerCornerOf(layout.core()));
            // Keep clear of the room's portal.
            if (GridSpace.radius(center.subtract(portal)) <= 3.4) {
                return false;
            }
        }
        // Require a clear line from the caster to the spot.
        if (level.clip(new ClipContext(source.getBoundingBox().getCenter(), center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).getType()
                != HitResult.Type.MISS) {
            return false;
        }
        // Grounded spots (players only) must touch something when the box moves 0.09 toward down,
        // so the caster never lands in mid-air.
        return !grounded || !level.noCollision(source, body.move(Vec3.ZERO.relative(down, 0.09)));
    }

    private static boolean inRing(Vec3 origin, Vec3 point) {
        double distance = origin.distanceToSqr(point);
        return distance >= MIN_DISTANCE_SQUARED && distance <= MAX_DISTANCE_SQUARED;
    }

    /** Picks the nearest living decoy within 30 blocks that the mob can attack, else the original target. */
    public static LivingEntity redirect(Mob mob, LivingEntity original) {
        // Only player targets are redirected. Decoys and mobs allied to the player keep their
        // target.
        if (!(original instanceof Player) || mob instanceof ParadoxDecoyEntity
                || mob.isAlliedTo(original)) {
            return original;
        }
        Group group = ACTIVE.get(original.getUUID());
        if (group == null) {
            return original;
        }
        ParadoxDecoyEntity assigned = null;
        // Only decoys strictly closer than 30 blocks (900 squared) count, and the nearest one
        // wins.
        double assignedDistance = 30.0 * 30.0;
        for (ParadoxDecoyEntity copy : group.copies) {
            if (!copy.isAlive() || copy.level() != mob.level() || !mob.canAttack(copy)) {
                continue;
            }
            double distance = mob.distanceToSqr(copy);
            if (distance < assignedDistance) {
                assigned = copy;
                assignedDistance = distance;
            }
        }
        return assigned == null ? original : assigned;
    }

    static boolean trigger(ServerLevel level, ParadoxDecoyEntity decoy, DamageSource source) {
        // Damage with no living cause still detonates the decoy, but no attacker is afflicted.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        detonate(level, decoy, attacker);
        return true;
    }

    private static void detonate(
            ServerLevel level, ParadoxDecoyEntity decoy, LivingEntity attacker
    ) {
        // The owner and the centre are read before discard. A missing owner falls back to the
        // generic magic damage source.
        LivingEntity owner = level.getEntity(decoy.ownerId()) instanceof LivingEntity living
                ? living : null;
        Vec3 center = decoy.getBoundingBox().getCenter();
        decoy.discard();

        var paradox = TimeParadoxBlast.spawnBurst(level, center, BLAST_RADIUS, owner, 0.42F);
        var source = owner == null
                ? level.damageSources().magic()
                : ParadoxDamageSource.of(paradox == null ? decoy : paradox, owner,
                        ChronoSpellRegistry.PARADOX_MIRAGE_SPELL);
        if (attacker != null) {
            // Whoever struck the decoy is afflicted even when it stands outside the blast.
            TimeParadox.afflict(attacker, PARADOX_TICKS);
        }
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(BLAST_RADIUS), target -> target.isAlive()
                        && !target.isSpectator() && target != owner
                        && !(target instanceof ParadoxDecoyEntity)
                        && (!(target instanceof Player player) || !player.isCreative())
                        && (owner == null || !owner.isAlliedTo(target)))) {
            AABB bounds = entity.getBoundingBox();
            // The exact test uses the target box's nearest point to the centre. With centre
            // (0,0,0) and a box spanning x from 2.5 to 3.1, the nearest point is (2.5,0,0), whose
            // squared distance of 6.25 is within 9, so it is hit.
            double nearestX = Math.clamp(center.x, bounds.minX, bounds.maxX);
            double nearestY = Math.clamp(center.y, bounds.minY, bounds.maxY);
            double nearestZ = Math.clamp(center.z, bounds.minZ, bounds.maxZ);
            if (center.distanceToSqr(nearestX, nearestY, nearestZ) > BLAST_RADIUS * BLAST_RADIUS) {
                continue;
            }
            if (decoy.blastDamage() > 0.0F) {
                DamageSources.applyDamage(entity, decoy.blastDamage(), source);
            }
            // The attacker is skipped here because it was already afflicted above.
            if (entity != attacker && entity.isAlive()) {
                TimeParadox.afflict(entity, PARADOX_TICKS);
            }
        }
    }

    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) {
            return;
        }
        if (event.getNewAboutToBeSetTarget() instanceof Player player) {
            // Only player targets are swapped, and only on the server.
            event.setNewAboutToBeSetTarget(redirect(mob, player));
        }
    }

    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ParadoxDecoyEntity decoy) {
            Group group = ACTIVE.get(decoy.ownerId());
            // A departing decoy leaves its group, and the group entry goes when its last copy is
            // gone.
            if (group != null && group.copies.remove(decoy) && group.copies.isEmpty()) {
                ACTIVE.remove(decoy.ownerId());
            }
            return;
        }
        // Any other departing entity loses its group, and the copies wait for onServerTick instead
        // of being discarded inside the leave event.
        Group group = ACTIVE.remove(event.getEntity().getUUID());
        if (group != null) {
            DISCARD_AFTER_TICK.addAll(group.copies);
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (DISCARD_AFTER_TICK.isEmpty()) {
            return;
        }
        // The list is copied and cleared first, so entries added while copies are discarded are
        // kept for the next tick.
        var copies = List.copyOf(DISCARD_AFTER_TICK);
        DISCARD_AFTER_TICK.clear();
        for (ParadoxDecoyEntity copy : copies) {
            // Skips copies already removed and copies that belong to a different server instance.
            if (!copy.isRemoved() && copy.getServer() == event.getServer()) {
                copy.discard();
            }
        }
    }

    private static void clearGroup(UUID owner) {
        Group group = ACTIVE.remove(owner);
        if (group != null) {
            // Discarding the copies calls onLeave for each of them, but they find no group because
            // it was already removed.
            group.copies.forEach(Entity::discard);
        }
    }

    public static void onStop(ServerStoppingEvent event) {
        // Drops all tracking so that no state survives into the next server start.
        ACTIVE.clear();
        DISCARD_AFTER_TICK.clear();
    }
}
