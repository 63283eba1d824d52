/*
 * Runs a timed phasing rush on the server. start records a Rush for the caster in RUSHES, grants a
 * hidden effect that clients use to detect the state, and switches off block collision. Each
 * server tick, non-player casters are pushed along their look vector and the movement since the
 * previous tick is swept against living targets; a hit ends the rush with impact effects and
 * damage, otherwise a countdown ends it. finish drops the record and effect, restores collision
 * and places the caster where its box collides with no blocks. Listeners cancel most damage while
 * active and end rushes on logout, dimension change and server stop.
 */
package com.velnelia.temporal.shift;

import com.velnelia.entity.TimeParadoxEntity;
import com.velnelia.item.TemporalCurios;
import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.temporal.SpellDeath;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BlueShift {
    /**
     * Base step in blocks per tick, used in full for non-player casters.
     */
    private static final double SPEED = 1.25D;
    private static final double PLAYER_SPEED_FACTOR = 0.7D;
    /**
     * Keyed by entity identity; an entry exists only from start to finish, and its presence is
     * what active reports on the server side.
     */
    private static final Map<LivingEntity, Rush> RUSHES = new IdentityHashMap<>();

    private BlueShift() {
    }

    /**
     * Clients have no RUSHES entries, so there the broadcast effect stands in as the marker; on
     * the server only the map counts.
     */
    public static boolean active(Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        return living.level().isClientSide
                ? living.hasEffect(ChronoMobEffectRegistry.BLUE_SHIFT)
                : RUSHES.containsKey(living);
    }

    /**
     * Rejects fake players, entities barred from phasing, casters already rushing, and casters
     * whose current box is outside loaded space or already overlaps blocks.
     */
    public static boolean canStart(LivingEntity caster) {
        return !(caster instanceof FakePlayer)
                && ShiftMotion.canPhase(caster)
                && !active(caster)
                && ShiftMotion.clear(caster, caster.getBoundingBox());
    }

    public static void start(ServerLevel level, LivingEntity caster, int duration, float damageAmount, DamageSource damageSource) {
        if (!canStart(caster)) {
            return;
        }
        // The effect runs two ticks longer than the countdown, so the hasEffect check in tick does
        // not end the rush before the countdown does.
        MobEffectInstance instance = new MobEffectInstance(ChronoMobEffectRegistry.BLUE_SHIFT, duration + 2, 0, false, false, false);
        // If the effect is refused, nothing is recorded and the caster keeps normal physics.
        if (!caster.addEffect(instance)) {
            return;
        }
        // The caster's own noPhysics is saved here so finish can restore it for non-players.
        RUSHES.put(caster, new Rush(level, caster.position(), duration, damageAmount, damageSource, caster.noPhysics));
        // Tracking clients need the effect packet, since client-side active relies on it.
        level.getChunkSource().broadcast(caster, new ClientboundUpdateMobEffectPacket(caster.getId(), instance, false));
        if (caster instanceof ServerPlayer player && player.isFallFlying()) {
            player.stopFallFlying();
        }
        // With noPhysics set, move passes through blocks; block collision is only checked later
        // via ShiftMotion.clear.
        caster.noPhysics = true;
        caster.resetFallDistance();
        level.playSound(null, caster.blockPosition(), ChronoSounds.TEMPORAL_CRACK.get(), SoundSource.PLAYERS, 0.85F, 1.6F);
    }

    public static void moveForward(LivingEntity caster) {
        // Players move at 1.25 × 0.7 = 0.875 blocks per tick when momentum is 0, and at 1.3125
        // when it is 1.
        double speed = caster instanceof Player player
                ? SPEED * PLAYER_SPEED_FACTOR * (1.0D + 0.5D * TemporalCurios.momentum(player))
                : SPEED;
        Vec3 movement = caster.getLookAngle().scale(speed);
        // A step whose box would leave loaded chunks, the build height or the world border is
        // dropped to zero rather than shortened.
        if (!ShiftMotion.isLoaded(caster.level(), caster.getBoundingBox().move(movement))) {
            movement = Vec3.ZERO;
        }
        // noPhysics is set again on every step, so the caster keeps passing through blocks even if
        // something else cleared the flag.
        caster.noPhysics = true;
        caster.setDeltaMovement(movement);
        caster.move(MoverType.SELF, movement);
        caster.setOnGround(false);
        caster.resetFallDistance();
    }

    public static void register(IEventBus eventBus) {
        eventBus.addListener(BlueShift::tick);
        // Runs at highest priority and cancels every incoming hit while active, except damage
        // tagged to bypass invulnerability.
        eventBus.addListener(EventPriority.HIGHEST, LivingIncomingDamageEvent.class, event -> {
            if (active(event.getEntity()) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                event.setCanceled(true);
            }
        });
        eventBus.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // RUSHES is never saved, so a player who logs in still carrying the effect has it
            // stripped.
            if (!active(event.getEntity())) {
                event.getEntity().removeEffect(ChronoMobEffectRegistry.BLUE_SHIFT);
            }
        });
        eventBus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> finish(event.getEntity()));
        eventBus.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, event -> finish(event.getEntity()));
        // A player who starts tracking a rushing caster is sent the effect, so their client also
        // sees the caster as active.
        eventBus.addListener(PlayerEvent.StartTracking.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getTarget() instanceof LivingEntity caster
                    && active(caster)) {
                MobEffectInstance instance = caster.getEffect(ChronoMobEffectRegistry.BLUE_SHIFT);
                if (instance != null) {
                    player.connection.send(new ClientboundUpdateMobEffectPacket(caster.getId(), instance, false));
                }
            }
        });
        eventBus.addListener(ServerStoppingEvent.class, event -> {
            // The keys are copied first because finish removes entries while the loop runs.
            for (LivingEntity caster : RUSHES.keySet().toArray(LivingEntity[]::new)) {
                finish(caster);
            }
        });
    }

    private static void tick(ServerTickEvent.Post event) {
        for (LivingEntity caster : RUSHES.keySet().toArray(LivingEntity[]::new)) {
            Rush rush = RUSHES.get(caster);
            // Entries whose level belongs to a different server instance are left for that
            // server's tick.
            if (rush == null || rush.level.getServer() != event.getServer()) {
                continue;
            }
            // Leaving the starting level, losing the right to phase, or losing the effect by any
            // means ends the rush at once.
            if (caster.level() != rush.level
                    || !ShiftMotion.canPhase(caster)
                    || !caster.hasEffect(ChronoMobEffectRegistry.BLUE_SHIFT)) {
                finish(caster);
                continue;
            }
            // Server players are not pushed here; their movement is only measured.
            if (!(caster instanceof ServerPlayer)) {
                moveForward(caster);
            }
            Vec3 current = caster.position();
            // The delta runs from the position stored last tick, so it covers whatever moved the
            // caster, not just moveForward.
            Vec3 delta = current.subtract(rush.previous);
            // lastClear holds the most recent tick position whose box overlapped no blocks, for
            // use as a fallback exit.
            if (ShiftMotion.clear(caster, caster.getBoundingBox())) {
                rush.lastClear = current;
            }
            AABB swept = caster.getBoundingBox();
            // Only moves of up to 4 blocks (squared length 16) are swept; larger jumps such as
            // teleports register no contact. The current box shifted back by delta is this tick's
            // starting box.
            ShiftMotion.Contact contact = delta.lengthSqr() <= 16.0D
                    ? ShiftMotion.firstContact(caster, swept.move(delta.scale(-1.0D)), delta, target -> ShiftMotion.canHit(caster, target))
                    : null;
            // previous is advanced before any finish, so the next sweep starts from here.
            rush.previous = current;
            if (contact != null) {
                Vec3 contactCenter = contact.target().getBoundingBox().getCenter();
                TimeParadoxEntity.spawnBlueImpact(rush.level, contactCenter);
                rush.level.playSound(null, contactCenter.x, contactCenter.y, contactCenter.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.95F, 1.26F);
                // contact.center() is the moving box's center at the moment of touch; its offset
                // from the current box center converts it to an entity position, e.g. a touch 1.5
                // blocks short of the current center places the caster 1.5 blocks back.
                Vec3 contactPosition = current.add(contact.center().subtract(swept.getCenter()));
                // Finishing first means the caster is already out of RUSHES, without the effect,
                // and repositioned when SpellDeath.hit runs.
                finish(caster, contactPosition);
                // Below about 0.003 blocks of travel, the look vector gives the hit direction
                // instead of a near-zero delta.
                Vec3 direction = delta.lengthSqr() > 1.0E-5D ? delta : caster.getLookAngle();
                float impact = caster instanceof Player player ? TemporalCurios.impact(player, delta.length()) : 0.0F;
                SpellDeath.hit(SpellDeath.Kind.BLUE, contact.target(), rush.source, rush.damage + impact, direction);
                continue;
            }
            // The countdown only advances on ticks without a contact.
            rush.ticks--;
            if (rush.ticks <= 0) {
                finish(caster);
            }
        }
    }

    private static void finish(LivingEntity caster) {
        finish(caster, null);
    }

    /**
     * Removing the entry first makes repeated calls harmless; for example, a logout after the rush
     * already ended finds no record and returns.
     */
    private static void finish(LivingEntity caster, Vec3 contactPosition) {
        Rush rush = RUSHES.remove(caster);
        if (rush == null) {
            return;
        }
        caster.removeEffect(ChronoMobEffectRegistry.BLUE_SHIFT);
        if (caster.level() == rush.level) {
            rush.level.getChunkSource().broadcast(caster, new ClientboundRemoveMobEffectPacket(caster.getId(), ChronoMobEffectRegistry.BLUE_SHIFT));
        }
        // Spectators keep noPhysics; non-player casters get back their saved value; players
        // otherwise always end with collision on.
        caster.noPhysics = caster.isSpectator() || (rush.originalNoPhysics && !(caster instanceof ServerPlayer));
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
        // hurtMarked makes the zeroed velocity get sent to clients.
        caster.hurtMarked = true;
        // A caster that is dead or in another level is not repositioned, since its recorded
        // positions belong to the rush level.
        if (caster.level() != rush.level || !caster.isAlive()) {
            return;
        }
        Vec3 exit = contactPosition == null
                ? safeExit(caster, rush)
                : exitAtContact(caster, contactPosition).orElseGet(() -> safeExit(caster, rush));
        if (caster instanceof ServerPlayer player) {
            // Players are moved through their connection, so the client accepts the new position
            // rather than correcting it back.
            player.connection.teleport(exit.x, exit.y, exit.z, player.getYRot(), player.getXRot());
            player.connection.resetPosition();
        } else {
            caster.setPos(exit);
        }
        // Contact endings already played the impact sound, so only non-contact endings play the
        // release sound.
        if (contactPosition == null) {
            rush.level.playSound(null, caster.blockPosition(), ChronoSounds.TEMPORAL_RELEASE.get(), SoundSource.PLAYERS, 0.6F, 1.45F);
        }
    }

    /**
     * Returns the contact position when the caster's box fits there; otherwise it returns the free
     * spot found nearby by the level, converted back to an entity position, or empty when nothing
     * fits.
     */
    private static Optional<Vec3> exitAtContact(LivingEntity caster, Vec3 contactPosition) {
        AABB bounds = caster.getBoundingBox().move(contactPosition.subtract(caster.position()));
        if (ShiftMotion.clear(caster, bounds)) {
            return Optional.of(contactPosition);
        }
        Vec3 anchor = bounds.getCenter();
        // Searches a 5-block cube centered on the box center, with the box sizes padded by 0.001.
        VoxelShape search = Shapes.create(new AABB(anchor, anchor).inflate(2.5D));
        return caster.level().findFreePosition(
                        caster,
                        search,
                        anchor,
                        bounds.getXsize() + 0.001D,
                        bounds.getYsize() + 0.001D,
                        bounds.getZsize() + 0.001D)
                .filter(position -> ShiftMotion.clear(caster, bounds.move(position.subtract(anchor))))
                .map(position -> contactPosition.add(position.subtract(anchor)));
    }

    /**
     * Tries, in order: the current spot, lastClear, the origin, the shell searches around
     * lastClear then origin, and finally the surface of the caster's column.
     */
    private static Vec3 safeExit(LivingEntity caster, Rush rush) {
        Vec3 current = caster.position();
        AABB currentBox = caster.getBoundingBox();
        if (ShiftMotion.clear(caster, currentBox)) {
            return current;
        }

        if (ShiftMotion.clear(caster, currentBox.move(rush.lastClear.subtract(current)))) {
            return rush.lastClear;
        }
        if (ShiftMotion.clear(caster, currentBox.move(rush.origin.subtract(current)))) {
            return rush.origin;
        }

        Vec3 nearClear = ShiftMotion.clearPositionNear(caster, rush.lastClear);
        if (nearClear == null) {
            nearClear = ShiftMotion.clearPositionNear(caster, rush.origin);
        }
        if (nearClear != null) {
            return nearClear;
        }

        // This is the top of the column at the caster's block, ignoring leaves; the bottom center
        // of that block puts the feet on that surface.
        return caster.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, caster.blockPosition())
                .getBottomCenter();
    }

    private static final class Rush {
        private final ServerLevel level;
        private final Vec3 origin;
        private final float damage;
        private final DamageSource source;
        private final boolean originalNoPhysics;
        /**
         * Ticks left in the rush; this counts down only in tick.
         */
        private int ticks;
        /**
         * The position at the previous server tick, where the next sweep starts.
         */
        private Vec3 previous;
        private Vec3 lastClear;

        private Rush(ServerLevel level, Vec3 origin, int ticks, float damage, DamageSource source, boolean originalNoPhysics) {
            this.level = level;
            this.origin = origin;
            this.ticks = ticks;
            this.damage = damage;
            this.source = source;
            this.originalNoPhysics = originalNoPhysics;
            this.lastClear = origin;
            this.previous = origin;
        }
    }
}
