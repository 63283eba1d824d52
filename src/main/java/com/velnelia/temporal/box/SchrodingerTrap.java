/*
 * Freezes a captured living entity in place and moves it through two timed phases stored in a
 * compound tag under the trap key of its persistent data. First comes the cage phase, which runs
 * until ClosedAt; each call to hold during it pins the entity in place. After the cage, a player
 * is queued and sent into a trial on the next server tick. Any other creature instead stays as a
 * silhouette until Until and may take damage on a coin flip. The event listeners cancel damage,
 * knockback, teleports and projectile hits while the tag exists, and send the current phase to
 * players who start tracking the entity later.
 */
package com.velnelia.temporal.box;

import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.TimeParadoxEntity;
import com.velnelia.network.ChronoNetwork;
import com.velnelia.network.PhaseStepPayload;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.temporal.SpellDeath;
import com.velnelia.tesseract.GridBossArenas;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * SCHRÖDINGER'S BOX: enclose a creature until the temporal box winds down.
 * Server holds the entity at its capture pose and broadcasts a temporal cage;
 * players then enter a trial, other creatures take the damage with probability 1/2.
 */
public final class SchrodingerTrap {
    /**
     * The presence of this key in persistent data is the only thing isTrapped checks, so removing
     * it releases the entity.
     */
    private static final String TRAP = "velnelia.schrodinger_trap";
    public static final int CAGE_TICKS = 18;
    private static final int SILHOUETTE_TICKS = 100;
    /**
     * Players whose cage has closed, waiting to be moved into a trial after the tick; the map is
     * cleared on server stop so no stale players carry over.
     */
    private static final Map<ServerPlayer, PendingEntry> PENDING_ENTRIES = new LinkedHashMap<>();
    /**
     * The origin level is checked against the tick's server and the player's current level, and
     * trap is compared by identity to the player's live tag.
     */
    private record PendingEntry(ServerLevel origin, CompoundTag trap) {}

    private SchrodingerTrap() {
    }

    /**
     * Damage and projectile listeners run at HIGHEST priority so the cancellation is in place
     * before listeners at lower priority.
     */
    public static void register(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, SchrodingerTrap::onDamage);
        bus.addListener(EventPriority.HIGHEST, SchrodingerTrap::onProjectileImpact);
        bus.addListener(SchrodingerTrap::onKnockBack);
        bus.addListener(SchrodingerTrap::onTeleport);
        bus.addListener(SchrodingerTrap::onTracking);
        bus.addListener(SchrodingerTrap::enterPendingTrials);
        bus.addListener((ServerStoppingEvent event) -> PENDING_ENTRIES.clear());
    }

    public static boolean isTrapped(Entity entity) {
        return entity instanceof LivingEntity && entity.getPersistentData().contains(TRAP);
    }

    /**
     * Bosses of the EYE arena are the only targets refused.
     */
    public static boolean canCapture(LivingEntity target) {
        return !(target instanceof GridBoss boss && boss.arena() == GridBossArenas.Arena.EYE);
    }

    public static void capture(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
        // A STASIS arena boss as caster marks the trial as Sentinel, the same as a SENTINEL
        // encounter mob.
        boolean arenaCaster = caster instanceof GridBoss boss && boss.arena() == GridBossArenas.Arena.STASIS;
        capture(level, caster, target, damage, arenaCaster);
    }

    public static void captureFromOracle(ServerLevel level, GridBoss caster, ServerPlayer target, float damage) {
        capture(level, caster, target, damage, true);
    }

    private static void capture(ServerLevel level, LivingEntity caster, LivingEntity target, float damage, boolean arenaCaster) {
        if (!canCapture(target)) return;
        // At game time 1000 this gives ClosedAt 1018 and Until 1118, a 100-tick silhouette after
        // the cage.
        long closedAt = level.getGameTime() + CAGE_TICKS;
        CompoundTag trap = new CompoundTag();
        trap.putLong("ClosedAt", closedAt);
        trap.putLong("Until", closedAt + SILHOUETTE_TICKS);
        trap.putUUID("Caster", caster.getUUID());
        trap.putFloat("Damage", damage);
        if (arenaCaster || caster instanceof GridEncounterMob mob && mob.kind() == GridEncounterMob.Kind.SENTINEL) {
            trap.putBoolean("Sentinel", true);
        }
        target.getPersistentData().put(TRAP, trap);
        target.stopRiding();
        target.ejectPassengers();
        // Only players get an anchor position, which hold snaps them back to; only non-players get
        // HasDamage, so players never take the release hit from hold.
        if (target instanceof ServerPlayer player) {
            trap.putDouble("X", target.getX()); trap.putDouble("Y", target.getY()); trap.putDouble("Z", target.getZ());
            player.stopUsingItem();
            if (MagicData.getPlayerMagicData(player).isCasting()) Utils.serverSideCancelCast(player);
        } else {
            trap.putBoolean("HasDamage", level.random.nextBoolean());
        }
        if (target instanceof Mob walker) walker.getNavigation().stop();
        halt(target);
        TimeParadoxEntity collapse = ChronoEntityTypeRegistry.TIME_PARADOX.get().create(level);
        if (collapse != null) {
            AABB bounds = target.getBoundingBox();
            // A 0.6 by 1.8 by 0.6 box gives 1.8 × 1.15 = 2.07, so the 2.6 floor is used.
            double size = Math.max(bounds.getYsize(), Math.max(bounds.getXsize(), bounds.getZsize()));
            collapse.configureCollapse((float) Math.max(2.6, size * 1.15), closedAt);
            collapse.setPos(bounds.getCenter().add(0.0, -0.6, 0.0));
            level.addFreshEntity(collapse);
        }
        // Phase 4 shows the cage for CAGE_TICKS; phase 3 is the silhouette that follows.
        ChronoNetwork.broadcastPhaseStep(target, 4, CAGE_TICKS, List.of());
        target.playSound(ChronoSounds.TEMPORAL_REWIND.get(), 0.9f, 0.8f);
    }

    /** @return true while the cage still observes the entity. */
    public static boolean hold(ServerLevel level, Entity entity) {
        // Returns true while the entity is caged, waiting for its trial, or in the silhouette
        // phase; returns false once released or if it was never trapped.
        if (!isTrapped(entity)) return false;
        CompoundTag trap = entity.getPersistentData().getCompound(TRAP);
        long now = level.getGameTime();
        if (trap.contains("ClosedAt")) {
            if (entity instanceof ServerPlayer player) {
                double x = trap.getDouble("X"), y = trap.getDouble("Y"), z = trap.getDouble("Z");
                // A squared distance of 0.001 allows about 0.03 blocks of drift before the player
                // is teleported back.
                if (player.distanceToSqr(x, y, z) > 0.001) player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
            }
            halt(entity);
            if (now < trap.getLong("ClosedAt")) return true;
            // Players stay in the cage branch and are queued again on every call until
            // enterPendingTrials removes their tag.
            if (entity instanceof ServerPlayer pendingPlayer) {
                PENDING_ENTRIES.put(pendingPlayer, new PendingEntry(level, trap));
                return true;
            }
            // Removing ClosedAt ends the cage for a non-player, so this block runs once and later
            // calls go straight to the Until check.
            ChronoNetwork.broadcastPhaseStep(entity, 4, 0, List.of());
            trap.remove("ClosedAt");
            // Released at time 1018 with Until 1118, this gives 100 ticks of silhouette to
            // broadcast.
            int remaining = (int)(trap.getLong("Until") - now);
            if (remaining > 0) {
                ChronoNetwork.broadcastPhaseStep(entity, 3, remaining, List.of());
                level.sendParticles(ChronoParticleRegistry.TEMPORAL_RUNE.get(),
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.7, entity.getZ(), 10, 0.4, 0.45, 0.4, 0.03);
                entity.playSound(ChronoSounds.TEMPORAL_CRACK.get(), 0.85f, 1.3f);
            }
        }
        if (now < trap.getLong("Until")) { halt(entity); return true; }
        entity.getPersistentData().remove(TRAP);
        ChronoNetwork.broadcastPhaseStep(entity, 3, 0, List.of());
        entity.playSound(ChronoSounds.TEMPORAL_RELEASE.get(), 0.9f, 1.25f);
        // The caster is looked up by UUID in the current level, so a caster that has left it is
        // not found.
        if (trap.getBoolean("HasDamage")) dealDamage((LivingEntity)entity, level.getEntity(trap.getUUID("Caster")), trap.getFloat("Damage"));
        return false;
    }

    /**
     * Works on a copy and clears the shared map first, so entries added while the trials start do
     * not disturb the loop.
     */
    private static void enterPendingTrials(ServerTickEvent.Post event) {
        if (PENDING_ENTRIES.isEmpty()) {
            return;
        }
        var pending = new LinkedHashMap<>(PENDING_ENTRIES);
        PENDING_ENTRIES.clear();
        pending.forEach((player, entry) -> {
            CompoundTag trap = entry.trap();
            // Skips entries from another server instance, traps replaced by a newer capture, and
            // disconnected players, leaving their tags untouched.
            if (entry.origin().getServer() != event.getServer()
                || player.getPersistentData().get(TRAP) != trap || player.hasDisconnected()) {
                return;
            }
            // The tag is cleared before the removed-player check, so a removed player is released
            // without a trial.
            player.getPersistentData().remove(TRAP);
            if (player.isRemoved()) {
                return;
            }
            ChronoNetwork.broadcastPhaseStep(player, 4, 0, List.of());
            // A player who died or changed level loses the trial, although the cage is still
            // cleared on clients.
            if (player.isAlive() && player.level() == entry.origin()) {
                SchrodingerTrial.enter(player, trap.getUUID("Caster"),
                    trap.getFloat("Damage"), trap.getBoolean("Sentinel"));
            }
        });
    }

    static void dealDamage(LivingEntity target, Entity caster, float damage) {
        // Resetting the hurt cooldown keeps the box hit from being swallowed by immunity left over
        // from a recent hit.
        target.invulnerableTime = 0;
        var source = new DamageSource(target.damageSources().magic().typeHolder(), caster, caster);
        SpellDeath.hit(SpellDeath.Kind.BOX, target, source, damage, Vec3.ZERO);
    }

    /**
     * Setting the old position to the current one leaves nothing to interpolate, and the fall
     * reset keeps fall distance from building while held in the air.
     */
    private static void halt(Entity entity) {
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setOldPosAndRot();
        entity.resetFallDistance();
    }

    private static void onDamage(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity(), direct = event.getSource().getDirectEntity();
        // Cancels damage taken by a trapped entity, dealt by one, or dealt by a projectile whose
        // owner is trapped.
        if (isTrapped(event.getEntity()) || isTrapped(attacker) || direct instanceof Projectile projectile && isTrapped(projectile.getOwner())) event.setCanceled(true);
    }

    private static void onKnockBack(LivingKnockBackEvent event) { if (isTrapped(event.getEntity())) event.setCanceled(true); }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit && isTrapped(hit.getEntity())) event.setCanceled(true);
    }

    /**
     * Blocks every teleport of a trapped entity, but hold moves players back directly through
     * their connection rather than through this event.
     */
    private static void onTeleport(EntityTeleportEvent event) { if (isTrapped(event.getEntity())) event.setCanceled(true); }

    /**
     * During the cage it counts down to ClosedAt, otherwise to Until; at time 1010 with ClosedAt
     * 1018 the new watcher gets phase 4 for 8 ticks.
     */
    private static void onTracking(PlayerEvent.StartTracking event) {
        Entity target = event.getTarget();
        if (isTrapped(target) && event.getEntity() instanceof ServerPlayer watcher) {
            CompoundTag trap = target.getPersistentData().getCompound(TRAP);
            boolean caging = trap.contains("ClosedAt");
            long until = trap.getLong(caging ? "ClosedAt" : "Until");
            int remaining = (int)(until - target.level().getGameTime());
            if (remaining > 0) PacketDistributor.sendToPlayer(watcher,
                new PhaseStepPayload(target.getId(), caging ? 4 : 3, remaining, List.of()));
        }
    }
}
