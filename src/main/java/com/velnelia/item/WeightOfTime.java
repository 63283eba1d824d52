/*
 * Gives a player who has this item equipped two combat effects, driven entirely by event
 * listeners. A landing that would cause fall damage is cancelled and replaced by an area smash
 * that hurts nearby hostile creatures in proportion to the fall distance. A melee hit triples the
 * victim's knockback, and the victim is then followed for a short time so that slamming into a
 * wall deals damage based on how far it flew. The flow is incoming-damage, then same-tick
 * knockback, then per-tick tracking. Under rotated grid gravity, vanilla fall events cannot
 * measure the fall, so a per-tick sample tracks distance along the grid's down vector. All state
 * sits in weak maps keyed by entity, so entries vanish once an entity is no longer referenced.
 */
package com.velnelia.item;

import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.tesseract.GridGravity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WeightOfTime {
    /**
     * Last melee hit per victim, stamped with the game tick. The victim's next knockback takes the
     * entry out and ignores it once the tick has passed.
     */
    private static final Map<LivingEntity, Strike> STRIKES = new WeakHashMap<>();
    /**
     * Victims whose boosted knockback is being tracked. Only wallImpact removes entries, on
     * impact, timeout, reversal or stall.
     */
    private static final Map<LivingEntity, Flight> FLIGHTS = new WeakHashMap<>();
    /**
     * One sample per player from the previous tick, used only while rotated gravity replaces
     * vanilla movement.
     */
    private static final Map<ServerPlayer, Fall> ROTATED_FALLS = new WeakHashMap<>();

    private WeightOfTime() {
    }

    /**
     * The damage and knockback listeners run at LOWEST priority, so the tripling multiplies
     * whatever strength higher-priority listeners have already set.
     */
    static void register(IEventBus events) {
        events.addListener(WeightOfTime::land);
        events.addListener(EventPriority.LOWEST, WeightOfTime::incoming);
        events.addListener(EventPriority.LOWEST, WeightOfTime::knockback);
        events.addListener(WeightOfTime::wallImpact);
        events.addListener(WeightOfTime::rotatedLand);
        // A victim's entries hold its attacker, who may be a victim in turn, so an entity leaving
        // its level takes its entries out.
        events.addListener((EntityLeaveLevelEvent event) -> {
            if (!event.getLevel().isClientSide()) {
                STRIKES.remove(event.getEntity());
                FLIGHTS.remove(event.getEntity());
            }
        });
    }

    /**
     * Gates both landing paths. The melee path checks only that the item is equipped, so the
     * knockback boost still works while flying, swimming or riding.
     */
    public static boolean applies(Player player) {
        return player.isAlive()
            && !player.isSpectator()
            && !player.isPassenger()
            && !player.getAbilities().flying
            && !player.isSwimming()
            && !player.isFallFlying()
            && !BlueShift.active(player)
            && ChronoItemRegistry.THE_WEIGHT_OF_TIME.get().isEquippedBy(player);
    }

    /**
     * Vanilla fall handling is cancelled whenever applies holds, including under rotated gravity.
     * There the smash is left to rotatedLand, but fall damage is still suppressed.
     */
    private static void land(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player) || !applies(player)) return;
        event.setCanceled(true);
        if (player instanceof ServerPlayer activePlayer
            && (!GridGravity.active(player) || GridGravity.usesVanillaMovement(player))) {
            smash(activePlayer, event.getDistance());
        }
    }

    private static void rotatedLand(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Dropping the sample means a fall always restarts from zero after leaving rotated gravity
        // or removing the item.
        if (!applies(player) || !GridGravity.active(player) || GridGravity.usesVanillaMovement(player)) {
            ROTATED_FALLS.remove(player);
            return;
        }
        Vec3 down = Vec3.atLowerCornerOf(GridGravity.down(player).getNormal());
        Vec3 pos = player.position();
        Fall previous = ROTATED_FALLS.get(player);
        boolean onGround = GridGravity.hasSupport(player, GridGravity.down(player));
        double distance = 0.0;
        // The distance carries over only if gravity direction and level are unchanged. A switch of
        // either starts the count at zero.
        if (previous != null && previous.down.equals(down) && previous.level == player.serverLevel()) {
            Vec3 travelled = pos.subtract(previous.position);
            // A jump of 10 blocks or more in one tick is treated as a teleport. Standing (grounded
            // on both ticks) adds nothing. Example: 3.2 accumulated plus 0.8 moved along down
            // gives 4.0, and if support is found now the player smashes with 4.0. Upward motion
            // has a negative dot product and lowers the total, which never goes below 0.
            if (travelled.lengthSqr() < 10.0 * 10.0
                && (!previous.grounded || !onGround)) {
                distance = Math.max(0.0, previous.distance + travelled.dot(down));
                if (onGround) smash(player, (float) distance);
            }
        }
        // Landing stores 0 so the next fall starts fresh. A rejected step also stores 0.
        ROTATED_FALLS.put(player, new Fall(
            player.serverLevel(),
            pos,
            down,
            onGround,
            onGround ? 0.0 : distance
        ));
    }

    /**
     * Falls under 1.5 blocks do nothing. Damage is 3 per block, so a 4-block fall deals 12. The
     * heavier sound plays above 5 blocks.
     */
    private static void smash(ServerPlayer player, float distance) {
        if (distance < 1.5f) return;
        ServerLevel level = player.serverLevel();
        Vec3 position = player.position();
        DamageSource damage = impactSource(player);
        // Candidates must be alive and not allied in either direction. They must also be an Enemy,
        // a Mob targeting this player, or another player this one may harm.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(3.0),
                candidate -> candidate.isAlive()
                    && !candidate.isAlliedTo(player)
                    && !player.isAlliedTo(candidate)
                    && (candidate instanceof Enemy
                        || candidate instanceof Mob mob && mob.getTarget() == player
                        || candidate instanceof Player other && other != player && player.canHarmPlayer(other)))) {
            // The inflated box is a cube. This check trims it to entities whose position lies
            // within 3 blocks of the player's position.
            if (target.distanceToSqr(player) <= 9.0) target.hurt(damage, distance * 3.0f);
        }
        level.playSound(null, position.x, position.y, position.z,
            distance > 5.0f ? SoundEvents.MACE_SMASH_GROUND_HEAVY : SoundEvents.MACE_SMASH_GROUND,
            SoundSource.PLAYERS, 1.0f, 1.0f);
        level.levelEvent(2013, player.getOnPos(), 750);
        sparks(level, position, 42, 1.25);
    }

    /**
     * Only direct player melee counts. Smash and wall damage use a generic type, so they never
     * record a new strike.
     */
    private static void incoming(LivingIncomingDamageEvent event) {
        if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)
            || !(event.getSource().getDirectEntity() instanceof ServerPlayer player)
            || !ChronoItemRegistry.THE_WEIGHT_OF_TIME.get().isEquippedBy(player)) return;
        STRIKES.put(event.getEntity(), new Strike(player, player.level().getGameTime()));
    }

    private static void knockback(LivingKnockBackEvent event) {
        LivingEntity target = event.getEntity();
        Strike strike = STRIKES.remove(target);
        // Vanilla applies melee knockback in the same tick as the damage. Knockback from any later
        // tick or from another level is left untouched.
        if (strike == null
            || target.level() != strike.owner.level()
            || strike.tick != target.level().getGameTime()) return;
        /* Triple the knockback of a strike made this tick. */
        event.setStrength(event.getStrength() * 3.0f);
        // Vanilla pushes the target opposite to the ratio, so negating it gives the flight
        // direction. A zero ratio normalises to the zero vector, and no flight is tracked.
        Vec3 direction = new Vec3(-event.getRatioX(), 0.0, -event.getRatioZ()).normalize();
        if (direction.lengthSqr() > 0.0) {
            // Replaces any earlier flight for this target, starting from its current position.
            FLIGHTS.put(target, new Flight(strike.owner, strike.tick, target.position(), direction));
        }
    }

    private static void wallImpact(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity target)
            || !(target.level() instanceof ServerLevel level)) return;
        Flight flight = FLIGHTS.get(target);
        if (flight == null) return;
        // Tracking ends on death, on a level change relative to the attacker, or 26 ticks after
        // the strike.
        if (!target.isAlive() || level != flight.owner.level() || level.getGameTime() - flight.started > 26) {
            FLIGHTS.remove(target);
            return;
        }

        // The position is updated before the checks, so the next tick always measures from here.
        Vec3 step = target.position().subtract(flight.previous);
        flight.previous = target.position();
        // Abandons the flight on a jump of over 6 blocks in one tick (36 is 6 squared), or when
        // the target moves back against the direction beyond a small tolerance.
        if (step.lengthSqr() > 36.0
            || step.dot(flight.direction) < -0.06) {
            FLIGHTS.remove(target);
            return;
        }
        // Only forward progress counts; sideways drift adds nothing.
        flight.distance += Math.max(0.0, step.dot(flight.direction));

        // The nudged box confirms that the wall lies ahead along the flight direction, rather than
        // being grazed sideways. Deflating it ignores faces that are merely touching.
        boolean hitWall = target.horizontalCollision
            && !level.noCollision(target, target.getBoundingBox()
                .move(flight.direction.scale(0.11))
                .deflate(1.0E-3));
        if (hitWall) {
            FLIGHTS.remove(target);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS,
                0.85f, 0.82f);
            // The impact sound plays even when the target barely moved, but damage needs more than
            // 0.03 blocks.
            if (flight.distance <= 0.03) return;
            /* Bypass hurt cooldown for the impact; restore it if the hit did not land. */
            int oldInvulnerability = target.invulnerableTime;
            target.invulnerableTime = 0;
            // Damage is 3 per block flown, so 2.5 blocks gives 7.5.
            if (!target.hurt(impactSource(flight.owner), (float) (flight.distance * 3.0))) {
                target.invulnerableTime = oldInvulnerability;
            }
            sparks(level, target.getBoundingBox().getCenter(), 23, 0.4);
            return;
        }
        // The two-tick grace lets knockback motion start. After that, horizontal movement under
        // 0.05 per tick means the target stopped without hitting a wall.
        if (level.getGameTime() > flight.started + 2L
            && step.horizontalDistanceSqr() < 0.05 * 0.05) {
            FLIGHTS.remove(target);
        }
    }

    /**
     * Generic type, with the player as both direct and causing entity, so kills still credit the
     * player.
     */
    private static DamageSource impactSource(ServerPlayer player) {
        return new DamageSource(player.damageSources().generic().typeHolder(), player, player);
    }

    /**
     * Particles rise 0.15 above the point, spread vertically by 0.22, with speed 0.17.
     */
    private static void sparks(ServerLevel level, Vec3 position, int count, double spread) {
        level.sendParticles(ChronoParticleRegistry.TEMPORAL_SPARK.get(),
            position.x, position.y + 0.15, position.z, count, spread, 0.22, spread, 0.17);
    }

    private record Strike(ServerPlayer owner, long tick) {
    }

    /**
     * The last position and the accumulated distance change every tick; the owner, start tick and
     * unit direction stay fixed.
     */
    private static final class Flight {
        private final ServerPlayer owner;
        private final long started;
        private Vec3 previous;
        private final Vec3 direction;
        private double distance;

        private Flight(ServerPlayer owner, long started, Vec3 previous, Vec3 direction) {
            this.owner = owner;
            this.started = started;
            this.previous = previous;
            this.direction = direction;
        }
    }

    /**
     * One tick's sample; the distance is the fall so far and is 0 while grounded.
     */
    private record Fall(ServerLevel level, Vec3 position, Vec3 down, boolean grounded, double distance) {
    }
}
