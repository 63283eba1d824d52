/*
 * Runs the server-side fight for one grid boss, which cycles through three phases (0, 1, 2), each
 * made of stages: players climb a generated route of pads while that phase's hazards run, a
 * qualifying hit on the boss mask opens a short window, the route is torn down and players are
 * moved to the floor, and a mob wave must then be cleared before the next phase's route is placed.
 * The owning boss calls tick once per server tick with the current players and game time, and
 * routes hit checks through canHit and then hit. Each pad's block state is repainted from the
 * crumbling, missing and whiteHazards maps and from slipperyUntil, so those maps decide how every
 * pad looks. Only the phase, a coarse stage, the route seed and the UUIDs of owned entities
 * survive save and load. After a load, the first tick rebuilds the arena and removes every entity
 * left over from before.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.temporal.SandsOfTime;
import com.velnelia.temporal.TimeParadox;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridLimits;
import com.velnelia.tesseract.PrimevalArena;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.capabilities.magic.TelekinesisData;
import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stage is a plain int checked against the constants below. tick throws IllegalStateException on
 * any other value, and load turns anything other than DROP or WAVE into CLIMB.
 */
final class PrimevalFight {
    /**
     * Stage codes are stored in stage, passed to the boss through primevalState and written by
     * save. The value 1 is not used by any stage.
     */
    static final int CLIMB = 0;
    static final int OPEN = 2;
    static final int DROP = 3;
    static final int WAVE = 4;

    // Constants and members are grouped by the mechanic they control so the dense state machine can be read in order.
    // --- Boss loop, mask access, shared timing, and output ---
    private static final int HURT_TICKS = 120;
    private static final int UPDATE = 18;
    /**
     * Ticks between echo summons in phase 0. resetClimb pushes nextEcho this far ahead, so at 20
     * ticks per second the first echoes come 30 seconds into a climb.
     */
    private static final int ECHO_INTERVAL = 20 * 30;
    /**
     * Ticks a landed anvil display stays in place before tickAnvils discards it.
     */
    private static final int ANVIL_REST_TICKS = 60;
    private static final int SUMMON_INTERVAL = 20 * 30;
    /**
     * Counted per entity type, and only for live entities still listed in summons, so two
     * parasites do not stop a chronomaly from spawning.
     */
    private static final int SUMMON_LIMIT = 2;
    /**
     * Indexed by phase through color(). load keeps phase within 0..2, which keeps this lookup in
     * range.
     */
    private static final int[] COLORS = {0xffd878, 0x5fcfff, 0xf3faff};
    private final GridBoss boss;
    /**
     * Owned entities are kept as UUIDs rather than references so they can be saved and later
     * resolved (and discarded) through the level.
     */
    private final Set<UUID> wave = new HashSet<>();
    private final Set<UUID> summons = new HashSet<>();
    private final Set<UUID> projectiles = new HashSet<>();
    /**
     * phase advances 0, 1, 2, 0 in tickWave. stage holds one of the constants above.
     */
    private int phase, stage;
    /**
     * All of these are absolute game times. deadline ends the OPEN window, and maskReady is the
     * earliest tick at which a climb hit counts.
     */
    private long routeSeed, deadline, maskReady, nextEcho, nextSummon;
    /**
     * seeded is true once routeSeed holds a chosen seed. loaded stays false until the arena has
     * built on a tick. hasPlayers remembers whether the previous tick had players, which lets tick
     * spot the moment the last one leaves.
     */
    private boolean seeded, loaded, hasPlayers;

    PrimevalFight(GridBoss boss) {
        this.boss = boss;
    }

    /**
     * Read from the boss on every call instead of being cached here.
     */
    private PrimevalArena arena() {
        return boss.primevalRoom();
    }

    static int color(int phase) {
        return COLORS[phase];
    }

    /**
     * Registered entities are discarded by clearAttacks, stop and discardOwnedEntities, and their
     * UUIDs are saved so they can be removed after a reload.
     */
    void trackSpellEntity(Entity entity) {
        this.projectiles.add(entity.getUUID());
    }

    /**
     * On the first tick after construction or load, the arena must build before anything else
     * runs. Then, each tick, the no-player case is handled, periodic upkeep runs, and the current
     * stage's handler is dispatched. Anvils tick last in both branches, so landed ones still get
     * cleaned up while the room is empty.
     */
    void tick(ServerLevel level, List<ServerPlayer> players, long now) {
        if (!this.loaded) {
            // When build fails the whole tick is skipped and retried next tick, so no stage logic
            // runs against an unbuilt room.
            if (!this.arena().build(level)) {
                return;
            }
            this.arena().clearSavedPlatforms(level);
            this.boss.setPos(this.arena().bossFeet());
            // After a load these sets hold UUIDs read from the save. The old summons and
            // projectiles are removed because their attack state was not saved.
            discard(level, this.summons);
            discard(level, this.projectiles);
            this.arena().setShellPhase(level, 0);
            this.loaded = true;
            // A saved CLIMB with no stored seed rolls a new one, and a stored seed rebuilds the
            // same route. DROP and WAVE restart route planning because the pending future was not
            // saved.
            if (this.stage == CLIMB) {
                this.resetClimb(level, now, !this.seeded);
            } else if (this.stage == DROP || this.stage == WAVE) {
                this.planNextRoute(level);
            }
            this.boss.primevalState(this.phase, this.stage);
        }
        if (players.isEmpty()) {
            // On the first empty tick after players were present, attacks are cleared and an OPEN
            // or CLIMB stage restarts its climb, so a damage window is lost when everyone leaves.
            if (this.hasPlayers) {
                this.clearAttacks(level, now);
                if (this.stage == OPEN || this.stage == CLIMB) {
                    this.resetClimb(level, now, false);
                }
            } else if (this.stage == OPEN && now >= this.deadline) {
                this.resetClimb(level, now, false);
            }
            this.hasPlayers = false;
            this.tickAnvils(level, players, now);
            return;
        }
        this.hasPlayers = true;
        this.restoreExpired(level, now);
        // Runs on every fourth game tick: with now = 1004, 1004 & 3 is 0.
        if ((now & 3L) == 0L) {
            this.shedParticles(level);
        }
        if (this.stage == CLIMB || this.stage == OPEN) {
            // Flight and floor tracking runs only while pads exist. In DROP and WAVE the route is
            // gone or being replaced.
            this.tickPresence(level, players, now);
        }
        switch (this.stage) {
            case CLIMB -> this.tickClimb(level, players, now);
            case OPEN -> {
                if (now >= this.deadline) {
                    // The drop begins only when the OPEN window expires with players present. An
                    // empty room instead resets to CLIMB, as handled above.
                    this.startDrop(level, players);
                }
            }
            case DROP -> this.tickDrop(level, players);
            case WAVE -> this.tickWave(level, players, now);
            default -> throw new IllegalStateException("Unknown Primeval stage " + this.stage);
        }
        this.tickAnvils(level, players, now);
    }

    /**
     * With newPattern the seed is rerolled and route is cleared, which forces a rebuild. Otherwise
     * an existing route is kept and only a missing one is rebuilt from the current seed. Every
     * attack timer is then set relative to now: with now = 1000 the mask becomes hittable at 1026,
     * the first forecast comes at 1160 and the first paradox at 1675.
     */
    private void resetClimb(ServerLevel level, long now, boolean newPattern) {
        if (newPattern) {
            // A fresh seed picks a new route layout.
            this.routeSeed = level.random.nextLong();
            this.seeded = true;
            this.route = null;
        }
        if (this.route == null) {
            this.route = this.arena().route(this.routeSeed);
            // Placing the deck is only needed when a new route is built. A kept route already has
            // its blocks.
            this.placeDeck(level);
        }
        this.stage = CLIMB;
        // Clearing presence restarts every player's flight and floor counters, so time spent
        // during OPEN or a wave is not carried into the new climb.
        this.presence.clear();
        this.maskReady = now + 26L;
        this.nextQuake = now;
        this.nextForecast = now + 160L;
        this.nextParadox = now + PARADOX_INTERVAL;
        this.nextSlick = now + SLICK_INTERVAL;
        this.nextSummon = now + SUMMON_INTERVAL;
        this.nextTrap = now + 160L;
        this.nextWhiteHazard = now + WHITE_INTERVAL;
        this.nextRewind = now + 120L;
        this.nextAnvil = now + 40L;
        // Phase 1 casts its first area spell after 100 ticks, other phases after 200.
        this.nextSpell = now + (this.phase == 1 ? 100 : 200);
        this.nextEcho = now + ECHO_INTERVAL;
        this.boss.primevalState(this.phase, this.stage);
    }

    // While open every hit lands; while climbing only a direct player melee hit on the mask counts.
    boolean canHit(DamageSource source, ServerPlayer player, PrimevalMaskPart part) {
        // Time is read from the boss's level because no level time is passed in. An unloaded fight
        // rejects every hit. During OPEN any source counts until the deadline. During CLIMB only a
        // player's own melee attack counts, once maskReady has passed.
        long now = this.boss.level().getGameTime();
        if (!this.loaded) {
            return false;
        }
        if (this.stage == OPEN) {
            return now < this.deadline;
        }
        if (this.stage != CLIMB || now < this.maskReady
                || source.getDirectEntity() != player || !source.is(DamageTypes.PLAYER_ATTACK)) {
            return false;
        }
        // With a known part, the hit point is the point on the part's box closest to the eye. For
        // an eye at x = 5 and a box spanning x 6..7, contact x is 6. The player must also be in
        // reach of the box, with 0.25 slack.
        Vec3 from = player.getEyePosition();
        if (part != null) {
            AABB bounds = part.getBoundingBox();
            Vec3 contact = new Vec3(Math.clamp(from.x, bounds.minX, bounds.maxX), Math.clamp(from.y, bounds.minY, bounds.maxY), Math.clamp(from.z, bounds.minZ, bounds.maxZ));
            return player.canInteractWithEntity(bounds, 0.25) && this.clearHit(player, from, contact);
        }
        // Otherwise cast the look ray against each mask face; blocks in the way stop the hit.
        Vec3 to = from.add(player.getLookAngle().scale(player.entityInteractionRange() + 0.1));
        // The first face whose box the look ray clips, with no block collider between the eye and
        // the clip point, accepts the hit. The ray is 0.1 longer than the player's interaction
        // range.
        for (Direction side : PrimevalArena.MASK_FACES) {
            AABB face = PrimevalArena.maskBounds(this.boss.position(), side);
            Optional<Vec3> hit = face.clip(from, to);
            if (hit.isPresent() && this.clearHit(player, from, hit.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A MISS means no block collision shape lies between the eye and the contact point. Fluids are
     * ignored.
     */
    private boolean clearHit(ServerPlayer player, Vec3 from, Vec3 contact) {
        return this.boss.level().clip(new ClipContext(from, contact, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /**
     * Only a living boss in CLIMB can be opened. Pending attacks are cleared first, so no
     * forecast, trap or falling anvil lands during the HURT_TICKS (120 tick) window.
     */
    void hit(ServerLevel level) {
        if (this.stage != CLIMB || !this.boss.isAlive()) {
            return;
        }
        long now = level.getGameTime();
        this.clearAttacks(level, now);
        this.stage = OPEN;
        this.deadline = now + HURT_TICKS;
        this.boss.primevalState(this.phase, this.stage);
        level.playSound(null, this.boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.0F, 1.1F);
    }

    /**
     * Derived from the boss position on every call, so it follows the boss wherever it is placed.
     */
    private Vec3 mask() {
        return PrimevalArena.maskAt(this.boss.position());
    }

    // --- Climb coordinator and independent cooldowns ---
    private static final int FLIGHT_LIMIT = 60;
    /**
     * Consecutive grounded ticks on the arena floor before an earthquake is cast at the room
     * centre.
     */
    private static final int FLOOR_LIMIT = 160;
    /**
     * The gap between quakes is shared by all players, so several floor campers still trigger at
     * most one quake per 240 ticks.
     */
    private static final int QUAKE_INTERVAL = 240;
    /**
     * Length in ticks of the forced telekinesis pull applied to a player who flies too long.
     */
    private static final int GRAB_TICKS = 14;
    /**
     * Pad to the tick at which it breaks.
     */
    private final Map<PrimevalArena.Pad, Long> crumbling = new HashMap<>();
    /**
     * Pad to the earliest tick at which restoreExpired may put it back. Missing pads are skipped
     * by forecasts, traps, echoes, painting and footing checks.
     */
    private final Map<PrimevalArena.Pad, Long> missing = new HashMap<>();
    /**
     * Per-player position trail for rewind, trimmed to the last 100 ticks in tickPast.
     */
    private final Map<UUID, ArrayDeque<Visit>> history = new HashMap<>();
    /**
     * Which pad each player has stood on without a break, and since when. This drives crumbling.
     */
    private final Map<UUID, Footing> footing = new HashMap<>();
    private final Map<UUID, Presence> presence = new HashMap<>();
    /**
     * Null from startDrop until the wave is cleared. footing, spawnEchoes and the phase hazards
     * dereference it, so they run only while climbing.
     */
    private PrimevalArena.Route route;
    private long nextRewind, nextAnvil, nextSpell, nextQuake;

    /**
     * Per-player climb state, recreated whenever presence is cleared except for rewind use.
     * airborne and onFloor are consecutive-tick counters, grab counts down the pull, landing and
     * magic belong to that pull, and rewindReady is the rewind cooldown.
     */
    private static final class Presence {
        int airborne;
        int onFloor;
        int grab;
        Vec3 landing;
        Vec3 groundedFeet;
        MagicData magic;
        long rewindReady;
    }

    /**
     * tick reaches here only with at least one player, so orElseThrow does not throw. The highest
     * player is the target of every phase attack. Stale UUIDs are pruned before the phase handlers
     * count or use them.
     */
    private void tickClimb(ServerLevel level, List<ServerPlayer> players, long now) {
        ServerPlayer target = players.stream().max(Comparator.comparingDouble(Entity::getY)).orElseThrow();
        this.projectiles.removeIf(id -> level.getEntity(id) == null);
        this.summons.removeIf(id -> level.getEntity(id) == null);
        switch (this.phase) {
            case 0 -> this.tickPast(level, players, target, now);
            case 1 -> this.tickFuture(level, target, now);
            // default covers phase 2, the only other value phase can hold.
            default -> this.tickPresent(level, players, target, now);
        }
        this.publishWarnings();
    }

    private void tickPresence(ServerLevel level, List<ServerPlayer> players, long now) {
        // Players who left the list lose their state, so a player who returns starts with fresh
        // counters.
        this.presence.keySet().removeIf(id -> players.stream().noneMatch(player -> player.getUUID().equals(id)));
        for (ServerPlayer player : players) {
            Presence state = this.presence.computeIfAbsent(player.getUUID(), id -> new Presence());
            // While a pull runs, the player's counters stay frozen and only the pull advances.
            if (state.grab > 0) {
                this.tickTelekinesis(level, player, state);
                continue;
            }
            // onGround alone is not enough. The feet must also be at a spot that supported
            // accepts, so standing on something outside the arena does not count.
            boolean grounded = player.onGround() && this.supported(player, player.position());
            if (grounded) {
                state.groundedFeet = player.position();
            }
            state.airborne = grounded ? 0 : state.airborne + 1;
            // Reset to zero as soon as the player leaves the floor or rises more than 0.15 above
            // its top.
            state.onFloor = grounded && player.getY() <= this.arena().floorTop() + 0.15 ? state.onFloor + 1 : 0;
            // For example, a player airborne for 61 straight ticks is pulled down. If no landing
            // lane is free, nothing is reset and the check runs again next tick.
            if (state.airborne > FLIGHT_LIMIT) {
                state.landing = this.floorLanding(player);
                if (state.landing == null) {
                    continue;
                }
                state.airborne = 0;
                state.onFloor = 0;
                state.grab = GRAB_TICKS;
                state.magic = new MagicData();
                // The telekinesis cast data holds the distance from the boss to the landing point,
                // and the spell is cast at max level with the boss as caster.
                state.magic.setAdditionalCastData(new TelekinesisData((float) this.boss.position().distanceTo(state.landing), player, 0));
                player.displayClientMessage(Component.translatable("grid_boss.velnelia.primeval.no_flight"), true);
                AbstractSpell spell = SpellRegistry.TELEKINESIS_SPELL.get();
                spell.onCast(level, spell.getMaxLevel(), this.boss, CastSource.MOB, state.magic);
                // These effects would keep the player up against the downward push that follows.
                player.removeEffect(MobEffectRegistry.VOLT_STRIKE);
                player.removeEffect(MobEffects.LEVITATION);
                player.removeEffect(MobEffects.SLOW_FALLING);
                push(player, new Vec3(0, -0.86, 0));
            } else if (this.stage == CLIMB && state.onFloor >= FLOOR_LIMIT && now >= this.nextQuake) {
                Vec3 center = new Vec3(this.arena().middle().x, this.arena().floorTop() + 0.05, this.arena().middle().z);
                this.boss.castPrimevalSpell(SpellRegistry.EARTHQUAKE_SPELL.get(), center);
                this.nextQuake = now + QUAKE_INTERVAL;
                state.onFloor = 0;
            }
        }
    }

    /**
     * Returns the first drop lane where the player's standing box fits with ground under it, or
     * null when none does.
     */
    private Vec3 floorLanding(ServerPlayer player) {
        return this.arena().dropLanes(player.position()).stream()
                .filter(point -> this.supported(player, point)).findFirst().orElse(null);
    }

    /**
     * The spell is aimed and ticked only on even counts (14, 12, ..., 2), which gives seven
     * pulses. Horizontal speed is clamped to ±1.1 and the vertical speed is forced to at most
     * −0.82, so a motion y of −0.3 becomes −0.82 while −1.5 is kept.
     */
    private void tickTelekinesis(ServerLevel level, ServerPlayer player, Presence state) {
        AbstractSpell spell = SpellRegistry.TELEKINESIS_SPELL.get();
        if ((state.grab & 1) == 0) {
            this.boss.aimPrimevalTelekinesis(state.landing);
            spell.onServerCastTick(level, spell.getMaxLevel(), this.boss, state.magic);
            Vec3 motion = player.getDeltaMovement();
            push(player, new Vec3(Math.clamp(motion.x, -1.1, 1.1),
                    Math.min(-0.82, motion.y), Math.clamp(motion.z, -1.1, 1.1)));
            dust(level, player.getBoundingBox().getCenter(), 0xeca3ff, 5);
        }
        // When the count reaches zero the pull ends. A player still more than 0.2 above the floor
        // is moved straight to a landing lane, and fall distance is reset so the teleport does no
        // fall damage.
        if (--state.grab > 0) {
            return;
        }
        player.removeEffect(MobEffectRegistry.ANTIGRAVITY);
        player.removeEffect(MobEffectRegistry.AIRBORNE);
        state.magic = null;
        if (player.getY() > this.arena().floorTop() + 0.2) {
            Vec3 feet = this.floorLanding(player);
            if (feet != null && GridLimits.transfer(player, level, feet, player.getYRot(), player.getXRot())) {
                player.connection.resetPosition();
                push(player, Vec3.ZERO);
                player.resetFallDistance();
            }
        }
    }

    // --- Past: five-second position trail, crumbling pads and falling anvils ---
    private record Visit(long tick, Vec3 feet) {
    }

    /**
     * Records the pad a player stands on and the tick they first stepped onto it.
     */
    private record Footing(PrimevalArena.Pad pad, long since) {
    }

    /**
     * Pending and falling anvils. Each stays in the list through its rest period after landing.
     */
    private final List<Anvil> anvils = new ArrayList<>();

    /**
     * Players' trails grow by one visit per tick. Standing 40 ticks on one pad arms it to break 20
     * ticks later. Armed pads show cracks until they break, and the rewind orb, anvils and echoes
     * each fire on their own timers.
     */
    private void tickPast(ServerLevel level, List<ServerPlayer> players, ServerPlayer target, long now) {
        for (ServerPlayer player : players) {
            ArrayDeque<Visit> visits = this.history.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
            visits.addLast(new Visit(now, player.position()));
            // getFirst cannot fail because a visit was just added. Anything older than 100 ticks
            // is dropped, leaving about five seconds of trail.
            while (visits.getFirst().tick() < now - 100L) {
                visits.removeFirst();
            }
            PrimevalArena.Pad pad = player.onGround() ? this.footing(player.position()) : null;
            // A missing pad or no pad at all breaks the streak, so the 40-tick count starts over
            // on the next pad.
            if (pad == null || this.missing.containsKey(pad)) {
                this.footing.remove(player.getUUID());
                continue;
            }
            // The since time is kept while the pad is unchanged and reset when the player steps
            // onto a different pad.
            Footing foot = this.footing.compute(player.getUUID(), (id, last) -> last == null || !last.pad().equals(pad) ? new Footing(pad, now) : last);
            // putIfAbsent arms each pad once, so several players on it do not push its break time
            // back. Because crumbling already contains the pad, placePad repaints it with the
            // crumbling glass.
            if (now - foot.since() >= 40L && this.crumbling.putIfAbsent(pad, now + 20L) == null) {
                this.placePad(level, pad);
                this.showCracks(level, pad, 0);
            }
        }
        this.crumbling.entrySet().removeIf(entry -> {
            PrimevalArena.Pad pad = entry.getKey();
            long ticks = entry.getValue() - now;
            if (ticks <= 0L) {
                this.breakPad(level, pad, now);
                return true;
            }
            if ((now & 3L) == 0L) {
                // Crack progress climbs from 0 to 9 over the 20-tick countdown: 20 ticks left
                // gives 0, 10 gives 5, 2 gives 9.
                this.showCracks(level, pad, (int) (20L - ticks) * 10 / 20);
                dust(level, pad.surface().add(0, 0.12, 0), color(0), 3);
            }
            return false;
        });
        if (now >= this.nextRewind) {
            this.shootBacktrack(level, target);
            this.nextRewind = now + 120L;
        }
        if (now >= this.nextAnvil) {
            this.planAnvils(level, target, now);
            this.nextAnvil = now + 40L;
        }
        if (now >= this.nextEcho) {
            this.spawnEchoes(level, target);
            this.nextEcho = now + ECHO_INTERVAL;
        }
    }

    // --- Future: forecast pad strikes, paradoxes and slippery decks ---
    private static final int FORECAST_INTERVAL = 20 * 20;
    /**
     * Ticks between a forecast being shown and its pads breaking.
     */
    private static final int FORECAST_WARNING = 30;
    /**
     * 675 ticks between paradox afflictions.
     */
    private static final int PARADOX_INTERVAL = 20 * 33 + 15;
    private static final int SLICK_INTERVAL = 20 * 12;
    /**
     * Ticks a slick deck lasts before restoreExpired repaints it normally.
     */
    private static final int SLICK_TICKS = 90;
    /**
     * Pad to the tick its white hazard ends.
     */
    private final Map<PrimevalArena.Pad, Long> whiteHazards = new HashMap<>();
    /**
     * At most one forecast is pending, and it is cleared when it strikes or when attacks are
     * cleared.
     */
    private Forecast forecast;
    /**
     * The single pending area-spell cue shared by the phase 1 and phase 2 spells.
     */
    private GridBossCue spellWarning;
    /**
     * Last cue list sent to the boss, kept so unchanged lists are not sent again.
     */
    private List<GridBossCue> published = List.of();
    private long nextForecast, nextParadox, nextSlick, slipperyUntil, nextTrap, nextWhiteHazard;

    /**
     * playerId is the target's entity id, passed into each forecast cue.
     */
    private record Forecast(int playerId, List<PrimevalArena.Pad> pads, long shown, long strike) {
    }

    /**
     * A trap ignores players until armed, and is dropped at expires or when its visual entity is
     * gone.
     */
    private record Trap(UUID visual, Vec3 center, long armed, long expires) {
    }

    /**
     * A pending forecast strikes before a new one is planned, so the two never overlap. Paradox,
     * slick deck, lightning and summons then run on their own timers.
     */
    private void tickFuture(ServerLevel level, ServerPlayer target, long now) {
        if (this.forecast != null && now >= this.forecast.strike()) {
            this.forecast.pads().forEach(pad -> this.breakPad(level, pad, now));
            this.forecast = null;
        }
        if (now >= this.nextForecast) {
            // Extrapolates the target nine ticks ahead horizontally only: a velocity of (0.2, y,
            // 0) puts the prediction 1.8 blocks along x.
            Vec3 predicted = target.position().add(target.getDeltaMovement().multiply(9, 0, 9));
            Presence movement = this.presence.get(target.getUUID());
            // The last grounded position is used so a target in mid-jump is judged from the pad
            // they left.
            Vec3 feet = movement != null && movement.groundedFeet != null ? movement.groundedFeet : target.position();
            PrimevalArena.Pad safe = this.footing(feet);
            boolean onFloor = feet.y <= this.arena().floorTop() + 0.15;
            // The escape pad is never struck, and pads already missing or crumbling can't serve as
            // it. If none qualifies, escape is null and every candidate pad may be struck.
            PrimevalArena.Pad escape = this.route.pads().stream()
                    .filter(pad -> !this.missing.containsKey(pad) && !this.crumbling.containsKey(pad))
                    // Keep one pad reachable from the target's footing, or a low pad when they stand on the floor.
                    .filter(pad -> onFloor
                            ? pad.surface().y <= this.arena().floorTop() + 1.01
                            : safe != null && pad.center().getY() > safe.center().getY()
                                    && PrimevalArena.reaches(safe, pad))
                    .min(Comparator.comparingDouble(pad -> pad.surface().distanceToSqr(predicted)))
                    .orElse(null);
            // The escape pad is chosen first; the nearest other pads just above the target may be struck.
            List<PrimevalArena.Pad> pads = this.route.pads().stream()
                    .filter(pad -> !this.missing.containsKey(pad) && !pad.equals(escape))
                    .filter(pad -> pad.surface().y >= target.getY() + 0.45
                            && pad.surface().y <= target.getY() + 4.1)
                    .sorted(Comparator.comparingDouble(pad -> pad.surface().distanceToSqr(predicted)))
                    .limit(1 + level.random.nextInt(3)).toList();
            if (pads.size() >= 1) {
                this.forecast = new Forecast(target.getId(), pads, now, now + FORECAST_WARNING);
                dust(level, this.mask(), color(this.phase), 8);
            }
            // Retry soon when no pad could be forecast.
            this.nextForecast = now + (this.forecast == null ? 20 : FORECAST_INTERVAL);
        }
        if (now >= this.nextParadox) {
            // Lasts 100 to 200 ticks.
            TimeParadox.afflict(target, 100 + level.random.nextInt(101));
            this.nextParadox = now + PARADOX_INTERVAL;
        }
        if (now >= this.nextSlick) {
            // placeDeck picks the slippery material while slipperyUntil is in the future.
            // restoreExpired clears it and repaints once it passes.
            this.slipperyUntil = now + SLICK_TICKS;
            this.placeDeck(level);
            level.playSound(null, this.boss.blockPosition(), SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 1.0F, 0.8F);
            this.nextSlick = now + SLICK_INTERVAL;
        }
        // Lightning is cast every 100 ticks with a 4-block cue around the target's footing.
        this.tickAreaSpell(level, target, now, GridBossCue.Shape.LIGHTNING, LIGHTNING_INTERVAL, 4.0F, SpellRegistry.LIGHTNING_BOLT_SPELL.get());
        if (now >= this.nextSummon) {
            this.spawnClimbMob(level, target, ChronoEntityTypeRegistry.CHRONO_PARASITE.get());
            this.nextSummon = now + SUMMON_INTERVAL;
        }
    }

    // --- Present: traps and white hazard pads ---
    private static final int TRAP_INTERVAL = 20 * 24;
    private static final int WHITE_INTERVAL = 20 * 6;
    private static final int WHITE_TICKS = 100;
    private static final int LIGHTNING_INTERVAL = 100;
    private static final int VOLLEY_INTERVAL = 200;
    /**
     * Ticks that an area-spell cue is shown before the cast.
     */
    private static final int SPELL_WARNING = 30;
    /**
     * Active traps in placement order.
     */
    private final List<Trap> traps = new ArrayList<>();

    /**
     * Traps are checked before new ones are placed, so a fresh trap is never tested on the tick it
     * appears. The volley spell, trap placement, white-hazard damage, new hazards and summons
     * follow.
     */
    private void tickPresent(ServerLevel level, List<ServerPlayer> players, ServerPlayer target, long now) {
        this.tickTraps(level, players, now);
        this.tickAreaSpell(level, target, now, GridBossCue.Shape.VOLLEY, VOLLEY_INTERVAL, 4.5F, SpellRegistry.ARROW_VOLLEY_SPELL.get());
        if (now >= this.nextTrap) {
            // Picks the nearest intact pad between 0.1 below and 4.1 above the target's feet, more
            // than about 1.41 blocks from them, so the trap sits on a pad they may step onto. If
            // none qualifies, the timer still advances.
            this.route.pads().stream().filter(pad -> !this.missing.containsKey(pad))
                    .filter(pad -> pad.surface().y >= target.getY() - 0.1
                            && pad.surface().y <= target.getY() + 4.1
                            && pad.surface().distanceToSqr(target.position()) > 2.0)
                    .min(Comparator.comparingDouble(pad -> pad.surface().distanceToSqr(target.position())))
                    .ifPresent(pad -> this.placeTrap(level, pad, now));
            this.nextTrap = now + TRAP_INTERVAL;
        }
        for (Map.Entry<PrimevalArena.Pad, Long> entry : this.whiteHazards.entrySet()) {
            long remaining = entry.getValue() - now;
            // Deals damage every 20 ticks while active but not on the tick of placement. A hazard
            // placed at 1000 ends at 1100 and hurts at 1020, 1040 and so on up to 1100, because
            // restoreExpired only drops it once now passes 1100.
            if (remaining >= 0L && remaining != WHITE_TICKS && remaining % 20L == 0L) {
                for (ServerPlayer player : players) {
                    if (player.onGround() && entry.getKey().equals(this.footing(player.position()))) {
                        player.hurt(level.damageSources().magic(), 4.0F);
                    }
                }
            }
        }
        if (now >= this.nextWhiteHazard) {
            // Paint the footing of the highest grounded player; retry soon if nobody stands on a pad.
            PrimevalArena.Pad pad = players.stream().filter(Entity::onGround)
                    .sorted(Comparator.comparingDouble(Entity::getY).reversed())
                    .map(player -> this.footing(player.position())).filter(Objects::nonNull)
                    .filter(point -> !this.missing.containsKey(point)).findFirst().orElse(null);
            if (pad != null) {
                // Putting the pad in whiteHazards first makes placePad paint it with the white
                // glass.
                this.whiteHazards.put(pad, now + WHITE_TICKS);
                this.placePad(level, pad);
                level.playSound(null, pad.center(), SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 0.8F, 1.4F);
            }
            this.nextWhiteHazard = now + (pad == null ? 20 : WHITE_INTERVAL);
        }
        if (now >= this.nextSummon) {
            this.spawnClimbMob(level, target, ChronoEntityTypeRegistry.CHRONOMALY.get());
            this.nextSummon = now + SUMMON_INTERVAL;
        }
    }

    /**
     * No orb is fired if creation returns null. The orb starts just below and in front of the mask
     * and is aimed at the target's eyes with a unit direction.
     */
    private void shootBacktrack(ServerLevel level, ServerPlayer target) {
        PrimevalBacktrackOrb orb = ChronoEntityTypeRegistry.PRIMEVAL_BACKTRACK_ORB.get().create(level);
        if (orb == null) {
            return;
        }
        Vec3 start = this.mask().add(0, -0.2, 0.57);
        orb.setOwner(this.boss);
        orb.setPos(start);
        orb.shoot(target.getEyePosition().subtract(start).normalize());
        level.addFreshEntity(orb);
        level.playSound(null, this.boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 1.0F, 0.75F);
    }

    /**
     * Works in two steps. SPELL_WARNING ticks before nextSpell, a cue is fixed on the first block
     * below the target's feet. Once the cue's strike time passes, the spell is cast at that
     * marker, not at the target's current position. A disabled spell does nothing, and its cue and
     * timer stay untouched.
     */
    private void tickAreaSpell(
            ServerLevel level, ServerPlayer target, long now, GridBossCue.Shape shape,
            int interval, float radius, AbstractSpell spell) {
        if (!spell.isEnabled()) {
            return;
        }
        if (this.spellWarning == null && now >= this.nextSpell - SPELL_WARNING) {
            Vec3 feet = target.position();
            // The ray starts 0.32 above the feet so the block being stood on is hit rather than
            // skipped, and ends below the floor so it always reaches ground.
            HitResult hit = this.collision(level, feet.add(0, 0.32, 0), new Vec3(feet.x, this.arena().floorTop() - 0.5, feet.z));
            Vec3 marker = hit.getLocation().add(0, 0.035, 0);
            this.spellWarning = new GridBossCue(shape, Direction.UP, marker, marker, radius, now, now + SPELL_WARNING, now + SPELL_WARNING + 1L, false);
        }
        if (this.spellWarning == null || now < this.spellWarning.strikesAt()) {
            return;
        }
        this.boss.castPrimevalSpell(spell, this.spellWarning.start());
        this.spellWarning = null;
        this.nextSpell = now + interval;
    }

    // Drop point just under the ceiling, kept within the room's inner radius at the target's height.
    private Vec3 roofPoint(double angle, double radius, double targetY) {
        PrimevalArena room = this.arena();
        Vec3 mid = room.middle();
        // The target's height is taken relative to the room centre block so the inner radius for
        // that height can be used. Reach stays 1.25 inside it: asking for 16.2 with an inner
        // radius of 12 gives 10.75.
        int height = (int) Math.floor(targetY) - room.center().getY();
        double reach = Math.min(radius, PrimevalArena.innerRadius(height) - 1.25);
        Vec3 column = new Vec3(mid.x + Math.cos(angle) * reach, targetY, mid.z + Math.sin(angle) * reach);
        // The start point sits 1.25 below the ceiling found above that column.
        return new Vec3(column.x, room.ceilingAbove(column) - 1.25, column.z);
    }

    /**
     * One to three anvils are planned per call. The first aims at the target's bearing from the
     * room middle and keeps their distance clamped to 7.7..16.2. The others are spaced evenly
     * around the room with up to 0.5 radians of jitter, so for three anvils the offsets are about
     * 2π/3 and 4π/3.
     */
    private void planAnvils(ServerLevel level, ServerPlayer target, long now) {
        Vec3 offset = target.position().subtract(this.arena().middle());
        double angle = Math.atan2(offset.z, offset.x);
        // The first anvil tracks the target; the others are spread around the room at random offsets.
        int count = 1 + level.random.nextInt(3);
        for (int i = 0; i < count; i++) {
            double theta = i == 0 ? angle : angle + (Math.PI * 2 * i / count) + level.random.nextDouble() * 0.5;
            double radius = i == 0 ? Math.clamp(offset.horizontalDistance(), 7.7, 16.2) : 8 + level.random.nextDouble() * 8;
            Vec3 from = this.roofPoint(theta, radius, target.getY());
            Vec3 below = new Vec3(from.x, this.arena().floorTop() - 0.5, from.z);
            // The cue is placed where a straight drop from the start point first meets a block, so
            // it marks where the anvil will land.
            Vec3 landing = this.collision(level, from, below).getLocation();
            Vec3 marker = landing.add(0, 0.035, 0);
            GridBossCue warning = new GridBossCue(GridBossCue.Shape.ANVIL, Direction.UP, marker, marker, 0.93F, now, now + 12L, now + 65L, false);
            this.anvils.add(new Anvil(from, warning));
        }
    }

    /**
     * Collides with block shapes only and ignores fluids, with the boss as the context entity.
     */
    private HitResult collision(ServerLevel level, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.boss));
    }

    /**
     * An anvil waits until its cue's strike time, then gets a block display and falls faster each
     * tick. On meeting a block it rests for ANVIL_REST_TICKS and is discarded. An anvil still
     * falling when its cue expires is discarded at once, and one whose display can't be created or
     * added is dropped.
     */
    private void tickAnvils(ServerLevel level, List<ServerPlayer> players, long now) {
        this.anvils.removeIf(anvil -> {
            if (anvil.landedUntil != 0L) {
                if (now < anvil.landedUntil && !anvil.display.isRemoved()) {
                    return false;
                }
                anvil.display.discard();
                return true;
            }
            if (now < anvil.warning.strikesAt()) {
                return false;
            }
            if (anvil.display == null) {
                Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
                if (display == null) {
                    return true;
                }
                CompoundTag parameters = new CompoundTag();
                parameters.put("block_state", NbtUtils.writeBlockState(GridBlocks.PRIMEVAL_ANVIL.get().defaultBlockState()));
                parameters.putInt("teleport_duration", 1);
                display.load(parameters);
                // The −0.5 offsets centre the displayed block horizontally on the anvil's point.
                display.setPos(anvil.point.add(-0.5, 0, -0.5));
                if (!level.addFreshEntity(display)) {
                    return true;
                }
                anvil.display = display;
                // Tracking the display as a projectile lets clearAttacks and the load cleanup
                // remove it.
                this.projectiles.add(display.getUUID());
            }
            // Speed rises by 0.09 per tick, from 0.09 on the first fall tick, and reaches the 1.55
            // cap after 18 ticks.
            anvil.speed = Math.min(1.55, anvil.speed + 0.09);
            HitResult hit = this.collision(level, anvil.point, anvil.point.add(0, -anvil.speed, 0));
            Vec3 end = hit.getLocation();
            // The hit box spans from the new bottom up to 0.85 above the previous point, 0.94
            // wide, so a fast anvil can't skip past a player between ticks.
            AABB path = new AABB(end.x - 0.47, end.y, end.z - 0.47, end.x + 0.47, anvil.point.y + 0.85, end.z + 0.47);
            // Each anvil hurts at most one player, the highest one in its path. The freeze applies
            // only when the damage lands and the player survives it.
            if (!anvil.struckPlayer) {
                ServerPlayer player = players.stream().filter(p -> path.intersects(p.getBoundingBox())).max(Comparator.comparingDouble(Entity::getY)).orElse(null);
                if (player != null) {
                    anvil.struckPlayer = true;
                    Holder.Reference<DamageType> type = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(GridBoss.PRIMEVAL_ANVIL_DAMAGE);
                    DamageSource impact = new DamageSource(type, anvil.display, this.boss);
                    if (player.hurt(impact, 27.0F) && player.isAlive()) {
                        SandsOfTime.freeze(player, 30, 20.0F);
                    }
                }
            }
            if (hit.getType() != HitResult.Type.MISS) {
                anvil.landedUntil = now + ANVIL_REST_TICKS;
                // A landed anvil stops being a projectile, so clearAttacks does not discard it
                // early.
                this.projectiles.remove(anvil.display.getUUID());
                level.playSound(null, BlockPos.containing(end), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.75F, 0.95F);
                dust(level, end, color(0), 16);
            } else if (now >= anvil.warning.expiresAt()) {
                anvil.display.discard();
                return true;
            }
            anvil.point = end;
            anvil.display.setPos(end.add(-0.5, 0, -0.5));
            return false;
        });
    }

    /**
     * The trap visual sits 0.6 below the trap centre, which is 0.75 above the pad surface. It is
     * recorded only if the visual entity was added. It arms 14 ticks after placement and expires
     * after 160.
     */
    private void placeTrap(ServerLevel level, PrimevalArena.Pad pad, long now) {
        if (this.missing.containsKey(pad)) {
            return;
        }
        TimeParadoxEntity visual = ChronoEntityTypeRegistry.TIME_PARADOX.get().create(level);
        if (visual == null) {
            return;
        }
        Vec3 center = pad.surface().add(0, 0.75, 0);
        long expiry = now + 160L;
        visual.configureFrozen(1.4F, expiry);
        visual.setPos(center.add(0, -TimeParadoxEntity.CENTER_HEIGHT, 0));
        if (level.addFreshEntity(visual)) {
            this.traps.add(new Trap(visual.getUUID(), center, now + 14L, expiry));
        }
    }

    private void tickTraps(ServerLevel level, List<ServerPlayer> players, long now) {
        this.traps.removeIf(trap -> {
            Entity visual = level.getEntity(trap.visual());
            if (visual == null || now >= trap.expires()) {
                return true;
            }
            if (now < trap.armed()) {
                return false;
            }
            for (ServerPlayer player : players) {
                // A player is caught when their box comes within 0.85 of the centre, they are not
                // already trapped, and the trial allows entry. The first such player consumes the
                // trap.
                if (player.getBoundingBox().distanceToSqr(trap.center()) <= 0.85 * 0.85 && !SchrodingerTrap.isTrapped(player) && SchrodingerTrial.canEnter(player, true)) {
                    visual.discard();
                    // Three times the Schrödinger box damage at spell level 4 for that player.
                    float damage = 3.0F * ChronoSpellRegistry.SCHRODINGER_BOX_SPELL.getDamage(4, null, player);
                    SchrodingerTrap.capture(level, this.boss, player, damage);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Rebuilds the full cue list every climb tick: one forecast cue per struck pad with half the
     * pad size as radius, the pending spell cue, and every anvil still waiting or falling. The
     * boss is told only when the list differs from the last one sent, compared with equals.
     */
    private void publishWarnings() {
        List<GridBossCue> warnings = new ArrayList<>();
        if (this.forecast != null) {
            for (PrimevalArena.Pad pad : this.forecast.pads()) {
                Vec3 surface = pad.surface();
                warnings.add(new GridBossCue(GridBossCue.Shape.FORECAST, Direction.UP,
                        surface, surface, pad.size() / 2.0F, this.forecast.shown(),
                        this.forecast.strike(), this.forecast.strike() + 1L, false,
                        this.forecast.playerId()));
            }
        }
        if (this.spellWarning != null) {
            warnings.add(this.spellWarning);
        }
        for (Anvil anvil : this.anvils) {
            if (anvil.landedUntil == 0L) {
                warnings.add(anvil.warning);
            }
        }
        if (!warnings.equals(this.published)) {
            this.published = List.copyOf(warnings);
            this.boss.primevalWarnings(this.published);
        }
    }

    /**
     * The particle type follows the phase. With a count of 0, sendParticles treats (0, −1, 0) as a
     * direction scaled by 0.11, so each particle drifts downward instead of scattering.
     */
    private void shedParticles(ServerLevel level) {
        Vec3 middle = this.boss.position();
        SimpleParticleType particle = switch (this.phase) {
            case 0 -> ChronoParticleRegistry.TEMPORAL_SAND_GRAIN.get();
            case 1 -> ChronoParticleRegistry.TEMPORAL_WISP.get();
            default -> ParticleTypes.END_ROD;
        };
        for (int i = 0; i < 10; i++) {
            double theta = level.random.nextDouble() * Math.PI * 2;
            double radius = 2 + 4 * level.random.nextDouble();
            // Drift downward in a 2-6 block ring around the boss through the full interior height.
            Vec3 point = middle.add(radius * Math.cos(theta), 0.4 + level.random.nextDouble() * 15.0, radius * Math.sin(theta));
            level.sendParticles(particle, point.x, point.y, point.z, 0, 0, -1, 0, 0.11);
        }
    }

    // --- Rewind: return along the trail, with damage for each block travelled ---
    private static final String LANG = "grid_boss.velnelia.primeval.";
    /**
     * Rewind damage per block of trail travelled.
     */
    private static final float BACKTRACK_PER_BLOCK = 2.0F;

    /**
     * Rewind works only in phase 0 during CLIMB for a player inside the arena, with an 8-tick
     * cooldown. The player goes back to where they stood about 80 ticks earlier and takes damage
     * for the trail between there and now.
     */
    void rewind(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (this.stage != CLIMB || this.phase != 0 || !this.arena().contains(player.position())) {
            return;
        }
        long now = level.getGameTime();
        Presence rewindState = this.presence.computeIfAbsent(player.getUUID(), id -> new Presence());
        if (now < rewindState.rewindReady) {
            return;
        }
        rewindState.rewindReady = now + 8L;
        ArrayDeque<Visit> visits = this.history.getOrDefault(player.getUUID(), new ArrayDeque<>());
        // The newest visit at least 80 ticks old is chosen, falling back to the oldest visit. With
        // visits from 905 to 1000 and now = 1000, the visit from tick 920 is used.
        long rewindAt = now - 80L;
        Visit past = visits.peekFirst();
        Iterator<Visit> it = visits.descendingIterator();
        while (it.hasNext()) {
            Visit visit = it.next();
            if (visit.tick() <= rewindAt) {
                past = visit;
                break;
            }
        }
        Vec3 origin = player.position();
        // With no history the destination is the current position, and the distance below comes to
        // zero.
        Vec3 desired = past == null ? origin : past.feet();
        Vec3 destination = desired;
        if (!this.supported(player, destination)) {
            // The old footprint may be gone.  Use the nearest supporting pad at or below it, else a floor landing.
            destination = this.route.pads().stream().map(PrimevalArena.Pad::surface)
                    .filter(p -> p.y <= desired.y + 0.2)
                    .filter(p -> this.supported(player, p))
                    .min(Comparator.comparingDouble(desired::distanceToSqr))
                    .orElseGet(() -> this.floorLanding(player));
        }
        // Each hop counts at most 4 blocks, so a teleport inside the trail adds no more than 4. A
        // player moving 0.2 blocks per tick for 80 ticks covers 16 blocks and takes 32 damage.
        double distance = 0.0;
        Vec3 previous = desired;
        for (Visit visit : visits) {
            if (past != null && visit.tick() <= past.tick()) {
                continue;
            }
            distance += Math.min(4.0, previous.distanceTo(visit.feet()));
            previous = visit.feet();
        }
        distance += Math.min(4.0, previous.distanceTo(origin));
        if (destination != null && GridLimits.transfer(player, level, destination, player.getYRot(), player.getXRot())) {
            player.connection.resetPosition();
            // Clearing the trail after a successful move stops a later rewind from jumping back
            // past this point.
            visits.clear();
            push(player, Vec3.ZERO);
            player.resetFallDistance();
            dust(level, origin.add(0, 0.8, 0), color(0), 25);
            dust(level, destination.add(0, 0.8, 0), color(0), 25);
        }
        // Damage is applied even when no destination was found or the transfer failed.
        if (distance > 0.0) {
            float damage = (float) (distance * BACKTRACK_PER_BLOCK);
            DamageSources.applyDamage(player, damage,
                    ChronoSpellRegistry.BACKTRACK_SPELL.getDamageSource(this.boss, this.boss));
        }
    }

    /**
     * Looks 0.08 below the point so feet resting exactly on a block top find that block. Returns
     * the first route pad reporting that block, or null. route must be non-null.
     */
    private PrimevalArena.Pad footing(Vec3 point) {
        BlockPos below = BlockPos.containing(point.add(0, -0.08, 0));
        return this.route.pads().stream().filter(pad -> pad.below(below)).findFirst().orElse(null);
    }

    /**
     * A spot counts as support when it is inside the arena, the player's standing box fits there
     * without collision, and the same box moved down 0.12 does collide, meaning something solid is
     * directly below.
     */
    private boolean supported(ServerPlayer player, Vec3 feet) {
        AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(feet);
        return this.arena().contains(feet)
                && player.level().noCollision(player, box)
                && !player.level().noCollision(player, box.move(0, -0.12, 0));
    }

    private void showCracks(ServerLevel level, PrimevalArena.Pad pad, int progress) {
        for (BlockPos pos : pad.blocks()) {
            // Each crack breaker id mixes the block's packed position with the boss id, so every
            // block of every pad shows its own crack. A progress of −1 removes the overlay.
            level.destroyBlockProgress((int) pos.asLong() ^ Long.hashCode(pos.asLong() >>> 20) ^ this.boss.getId(), pos, progress);
        }
    }

    /**
     * putIfAbsent makes a second break of the same pad a no-op. The pad stays missing for at least
     * 54 ticks.
     */
    private void breakPad(ServerLevel level, PrimevalArena.Pad pad, long now) {
        if (this.missing.putIfAbsent(pad, now + 54L) != null) {
            return;
        }
        this.showCracks(level, pad, -1);
        this.removePad(level, pad, true);
        level.playSound(null, pad.center(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 0.9F, 0.9F);
    }

    /**
     * Only arena tile blocks are cleared, so other blocks inside a pad's footprint are left
     * untouched.
     */
    private void removePad(ServerLevel level, PrimevalArena.Pad pad, boolean effects) {
        for (BlockPos point : pad.blocks()) {
            BlockState state = level.getBlockState(point);
            if (!PrimevalArena.tile(state)) {
                continue;
            }
            if (effects) {
                level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, point, Block.getId(state));
            }
            level.setBlock(point, Blocks.AIR.defaultBlockState(), UPDATE);
        }
    }

    /**
     * A missing pad comes back only after its time passes and no living entity is inside its
     * bounds, so nobody is encased. Ended white hazards are repainted unless the pad is missing,
     * and an expired slick deck is repainted everywhere.
     */
    private void restoreExpired(ServerLevel level, long now) {
        this.missing.entrySet().removeIf(entry -> {
            PrimevalArena.Pad pad = entry.getKey();
            if (entry.getValue() <= now && level.getEntitiesOfClass(LivingEntity.class, pad.bounds()).isEmpty()) {
                this.placePad(level, pad);
                return true;
            }
            return false;
        });
        for (var iterator = this.whiteHazards.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            if (now > entry.getValue()) {
                PrimevalArena.Pad pad = entry.getKey();
                iterator.remove();
                if (!this.missing.containsKey(pad)) {
                    this.placePad(level, pad);
                }
            }
        }
        if (this.slipperyUntil != 0L && now >= this.slipperyUntil) {
            this.slipperyUntil = 0L;
            this.placeDeck(level);
        }
    }

    private void placeDeck(ServerLevel level) {
        if (this.route == null) {
            return;
        }
        for (PrimevalArena.Pad pad : this.route.pads()) {
            if (!this.missing.containsKey(pad)) {
                this.placePad(level, pad);
            }
        }
    }

    /**
     * Crumbling glass takes priority over white glass, which takes priority over the phase
     * material (slippery while slipperyUntil is ahead). Only air or existing tile blocks are
     * overwritten.
     */
    private void placePad(ServerLevel level, PrimevalArena.Pad pad) {
        BlockState material = this.crumbling.containsKey(pad) ? PrimevalArena.glass(0)
                : (this.whiteHazards.containsKey(pad) ? PrimevalArena.glass(2)
                        : PrimevalArena.material(this.phase, this.slipperyUntil > level.getGameTime()));
        for (BlockPos pos : pad.blocks()) {
            BlockState current = level.getBlockState(pos);
            if (current.isAir() || PrimevalArena.tile(current)) {
                level.setBlock(pos, material, UPDATE);
            }
        }
    }

    // --- Shared summons ---

    private void spawnEchoes(ServerLevel level, ServerPlayer player) {
        // Up to two echoes are placed on intact pads more than 2 blocks from the player, nearest
        // first to a point 2 blocks above them. Pads whose spawn box is blocked are skipped.
        int added = 0;
        List<PrimevalArena.Pad> candidates = this.route.pads().stream()
                .filter(pad -> !this.missing.containsKey(pad))
                .filter(pad -> pad.surface().distanceToSqr(player.position()) > 4.0)
                .sorted(Comparator.comparingDouble(pad -> pad.surface().distanceToSqr(player.position().add(0, 2, 0))))
                .toList();
        for (PrimevalArena.Pad pad : candidates) {
            if (added >= 2) {
                break;
            }
            Vec3 spot = pad.surface();
            PlayerEchoEntity echo = ChronoEntityTypeRegistry.PLAYER_ECHO.get().create(level);
            if (echo == null || !level.noCollision(echo, echo.getType().getSpawnAABB(spot.x, spot.y, spot.z))) {
                continue;
            }
            echo.configure(player, player, 135, true);
            echo.setPos(spot);
            if (this.spawn(level, echo, this.summons, false)) {
                added++;
            }
        }
    }

    /**
     * Nothing is spawned while SUMMON_LIMIT mobs of this type are alive. Otherwise up to 12 spots
     * on a ring around the player (radius 4, 5, 6 in turn, 1.25 up) are tried until one is inside
     * the arena, loaded, free of collision, and accepted by the level.
     */
    private void spawnClimbMob(ServerLevel level, ServerPlayer player, EntityType<? extends Mob> type) {
        long alive = this.summons.stream().map(level::getEntity)
                .filter(entity -> entity != null && entity.getType() == type && entity.isAlive()).count();
        if (alive >= SUMMON_LIMIT) {
            return;
        }
        Mob mob = type.create(level);
        if (mob == null) {
            return;
        }
        if (mob instanceof GridEncounterMob elite) {
            elite.placeInRoom(this.arena().center(), null, null);
        }
        double seed = level.random.nextDouble() * (Math.PI * 2);
        for (int i = 0; i < 12; i++) {
            double angle = seed + i * (Math.PI * 2) / 12;
            double radius = 4 + i % 3;
            Vec3 spot = player.position().add(radius * Math.cos(angle), 1.25, radius * Math.sin(angle));
            AABB box = type.getSpawnAABB(spot.x, spot.y, spot.z);
            if (!this.arena().contains(box.getCenter()) || !level.hasChunkAt(BlockPos.containing(spot))
                    || !level.noCollision(mob, box)) {
                continue;
            }
            mob.setPos(spot);
            mob.setTarget(player);
            if (this.spawn(level, mob, this.summons, false)) {
                return;
            }
        }
    }

    // --- Between-room drop ---
    private PrimevalArena.Route previousRoute;
    /**
     * The pending route plan. Non-null means planning has started, and it is cleared once a result
     * is installed or stop runs.
     */
    private CompletableFuture<PlannedRoute> nextRoute;

    /**
     * Attacks are cleared, the current route is kept as a fallback for the planner, and planning
     * starts before the pads are removed with break effects, so players fall. tickDrop then runs
     * at once to move anyone still airborne.
     */
    private void startDrop(ServerLevel level, List<ServerPlayer> players) {
        this.clearAttacks(level, level.getGameTime());
        this.previousRoute = this.route; // fallback if planning a new route fails
        this.planNextRoute(level);
        if (this.route != null) {
            for (PrimevalArena.Pad pad : this.route.pads()) {
                this.removePad(level, pad, true);
            }
        }
        this.route = null;
        this.missing.clear();
        this.stage = DROP;
        this.presence.clear();
        this.boss.primevalState(this.phase, this.stage);
        level.playSound(null, this.boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8F, 0.65F);
        this.tickDrop(level, players);
    }

    // Plans the next route off the server thread, falling back to the previous route or seed if none can be found.
    private void planNextRoute(ServerLevel level) {
        // Only one plan runs at a time. Later calls keep the existing future.
        if (this.nextRoute != null) {
            return;
        }
        long seed = level.random.nextLong();
        PrimevalArena room = this.arena();
        PrimevalArena.Route fallback = this.previousRoute;
        long fallbackSeed = this.routeSeed;
        // The background task reads only the locals captured here, never the fight's fields.
        this.nextRoute = CompletableFuture.supplyAsync(() -> {
            try {
                return new PlannedRoute(seed, room.route(seed));
            } catch (IllegalStateException unavailable) {
                return new PlannedRoute(fallbackSeed, fallback == null ? room.route(fallbackSeed) : fallback);
            }
        }, Util.backgroundExecutor());
    }

    /**
     * The seed and the route it produced, installed together in tickWave.
     */
    private record PlannedRoute(long seed, PrimevalArena.Route route) {
    }

    /**
     * Players already grounded within 0.27 of the floor top stay where they are. Everyone else is
     * moved to the first supported drop lane. If any move fails, the stage stays DROP and the rest
     * are retried next tick. The wave spawns only when all players are down.
     */
    private void tickDrop(ServerLevel level, List<ServerPlayer> players) {
        boolean landed = true;
        for (ServerPlayer player : players) {
            if (player.onGround() && player.getY() <= this.arena().floorTop() + 0.27) {
                continue;
            }
            PrimevalArena room = this.arena();
            Vec3 destination = room.dropLanes(player.position()).stream()
                    .filter(point -> this.supported(player, point)).findFirst().orElse(null);
            if (destination != null && GridLimits.transfer(player, level,
                    destination, player.getYRot(), player.getXRot())) {
                push(player, Vec3.ZERO);
                player.resetFallDistance();
            } else {
                landed = false;
            }
        }
        if (landed) {
            this.stage = WAVE;
            this.boss.primevalState(this.phase, this.stage);
            this.spawnWave(level, players);
        }
    }

    private void spawnWave(ServerLevel level, List<ServerPlayer> players) {
        // Two to five mobs, the first always a Brass Sentinel.
        int count = 2 + level.random.nextInt(4);
        double start = level.random.nextDouble() * Math.PI * 2;
        Vec3 mid = this.arena().middle();
        List<EntityType<? extends Mob>> basic = List.of(
                ChronoEntityTypeRegistry.PHASING_ZOMBIE.get(), ChronoEntityTypeRegistry.PHASING_SKELETON.get(),
                ChronoEntityTypeRegistry.PHASING_CREEPER.get(), ChronoEntityTypeRegistry.PHASING_ENDERMAN.get());
        for (int index = 0; index < count; index++) {
            EntityType<? extends Mob> kind = index == 0 ? ChronoEntityTypeRegistry.BRASS_SENTINEL.get() : basic.get(level.random.nextInt(basic.size()));
            Mob mob = kind.create(level);
            if (mob == null) {
                continue;
            }
            // Each mob gets up to 24 tries at 12 to 14 blocks from the middle, turning 0.27
            // radians per try and skipping spots within 4 blocks of a player. A mob that never
            // fits is not spawned, so the wave can be smaller than count.
            for (int retry = 0; retry < 24; retry++) {
                double theta = start + index * Math.PI * 2 / count + retry * 0.27;
                double radius = 12 + retry % 3;
                Vec3 feet = new Vec3(mid.x + radius * Math.cos(theta), this.arena().floorTop(), mid.z + radius * Math.sin(theta));
                if (players.stream().anyMatch(p -> p.distanceToSqr(feet) < 16.0)
                        || !level.noCollision(mob, mob.getType().getSpawnAABB(feet.x, feet.y, feet.z))) {
                    continue;
                }
                if (mob instanceof GridEncounterMob elite) {
                    elite.placeInRoom(this.arena().center(), null, null);
                }
                mob.setPos(feet);
                if (this.spawn(level, mob, this.wave, true)) {
                    break;
                }
            }
        }
        for (ServerPlayer player : players) {
            player.displayClientMessage(Component.translatable(LANG + "wave"), true);
        }
    }

    /**
     * The mob is marked and made persistent before being added, and its UUID is recorded only when
     * the level accepts it.
     */
    private boolean spawn(ServerLevel level, Mob mob, Set<UUID> ids, boolean waveMob) {
        PrimevalArena.mark(mob, waveMob);
        mob.setPersistenceRequired();
        if (!level.addFreshEntity(mob)) {
            return false;
        }
        ids.add(mob.getUUID());
        if (waveMob) {
            this.loadedWave.put(mob.getUUID(), mob);
        }
        dust(level, mob.getBoundingBox().getCenter(), waveMob ? color(0) : color(this.phase), 19);
        return true;
    }

    /**
     * The last entity seen for each wave UUID. It lets tickWave tell a mob that was destroyed from
     * one that is merely unloaded.
     */
    private final Map<UUID, Entity> loadedWave = new HashMap<>();

    // --- Wave clearing, phase alternation, and OPEN -> DROP -> WAVE flow ---
    private void tickWave(ServerLevel level, List<ServerPlayer> players, long now) {
        // A UUID the level can't resolve counts as gone when its last seen entity was removed in a
        // destroying way, or when every arena chunk has entities loaded. Otherwise it is kept and
        // checked again. Living mobs that leave the arena or climb more than 4 above the floor are
        // moved 10 blocks along +x from the middle when that spot is free.
        this.wave.removeIf(id -> {
            Entity mob = level.getEntity(id);
            if (mob == null) {
                Entity previous = this.loadedWave.get(id);
                if (previous != null && previous.getRemovalReason() != null && previous.getRemovalReason().shouldDestroy()) {
                    return true;
                }
                return this.arenaEntitiesLoaded(level);
            }
            this.loadedWave.put(id, mob);
            if (!mob.isAlive()) {
                return true;
            }
            if (!this.arena().contains(mob.position()) || mob.getY() > this.arena().floorTop() + 4.0) {
                Vec3 point = this.arena().middle().add(10, 0, 0);
                AABB box = mob.getType().getSpawnAABB(point.x, this.arena().floorTop(), point.z);
                if (level.noCollision(mob, box)) {
                    mob.setPos(point.x, this.arena().floorTop(), point.z);
                }
            }
            return false;
        });
        // Drops references for UUIDs no longer in the wave.
        loadedWave.keySet().retainAll(wave);
        // Once the wave is empty, the next route is planned if it is not already, and the stage
        // waits until the plan is done. The route and seed are installed and the phase advances,
        // for example 2 to 0. The climb then restarts without rerolling, keeping the planned
        // route.
        if (this.wave.isEmpty()) {
            this.planNextRoute(level);
            if (!this.nextRoute.isDone()) {
                return;
            }
            PlannedRoute planned = this.nextRoute.join();
            this.route = planned.route();
            this.routeSeed = planned.seed();
            this.seeded = true;
            this.nextRoute = null;
            this.previousRoute = null;
            this.phase = (this.phase + 1) % 3;
            this.placeDeck(level);
            this.resetClimb(level, now, false);
            level.playSound(null, this.boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.0F, 1.2F);
        } else if (now % 30L == 0L) {
            for (ServerPlayer player : players) {
                player.displayClientMessage(Component.translatable(LANG + "remaining", this.wave.size()), true);
            }
        }
    }

    // True only when entities in every arena chunk are loaded, so a missing wave UUID means the mob is gone.
    private boolean arenaEntitiesLoaded(ServerLevel level) {
        AABB bounds = this.arena().bounds();
        // The −1 keeps an exclusive max edge from adding a chunk: bounds from x 100 to 160 cover
        // chunks 6 through 9, because (160 − 1) >> 4 is 9.
        for (int x = (int) bounds.minX >> 4; x <= ((int) bounds.maxX - 1) >> 4; x++) {
            for (int z = (int) bounds.minZ >> 4; z <= ((int) bounds.maxZ - 1) >> 4; z++) {
                if (!level.areEntitiesLoaded(ChunkPos.asLong(x, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Everything pending is dropped: forecast, spell cue, trails, footing, white hazards, cracks,
     * unlanded anvils, traps, summons and projectiles. Landed anvils are left to finish their
     * rest.
     */
    private void clearAttacks(ServerLevel level, long now) {
        this.forecast = null;
        this.spellWarning = null;
        this.history.clear();
        this.footing.clear();
        // Computed before the maps are cleared, because afterwards nothing would show that
        // repainting is needed.
        boolean repaint = this.slipperyUntil != 0L || !this.crumbling.isEmpty() || !this.whiteHazards.isEmpty();
        this.whiteHazards.clear();
        for (PrimevalArena.Pad pad : this.crumbling.keySet()) {
            this.showCracks(level, pad, -1);
        }
        this.crumbling.clear();
        this.anvils.removeIf(anvil -> anvil.landedUntil == 0L);
        for (Trap trap : this.traps) {
            Entity visual = level.getEntity(trap.visual());
            if (visual != null) {
                visual.discard();
            }
        }
        this.traps.clear();
        discard(level, this.summons);
        discard(level, this.projectiles);
        this.slipperyUntil = 0L;
        if (repaint) {
            this.placeDeck(level);
        }
        // Missing pads become restorable at once, though restoreExpired still waits until their
        // bounds are empty.
        this.missing.replaceAll((pad, time) -> now);
        this.boss.primevalWarnings(List.of());
        this.published = List.of();
    }

    /**
     * The pending plan is cancelled first so a late result can't be installed. A loaded fight
     * loses its attacks and route blocks without break effects. All owned entities are discarded,
     * and only a victory marks the room defeated and resets its shell phase.
     */
    void stop(ServerLevel level, boolean victory) {
        if (this.nextRoute != null) {
            this.nextRoute.cancel(false);
        }
        this.nextRoute = null;
        this.previousRoute = null;
        if (this.loaded) {
            this.clearAttacks(level, level.getGameTime());
            if (this.route != null) {
                for (PrimevalArena.Pad pad : this.route.pads()) {
                    this.removePad(level, pad, false);
                }
            }
            this.route = null;
            this.missing.clear();
        }
        this.presence.clear();
        this.discardOwnedEntities(level);
        if (victory) {
            PrimevalArena room = this.arena();
            room.markDefeated(level);
            room.setShellPhase(level, 0);
        }
    }

    void discardOwnedEntities(ServerLevel level) {
        for (Anvil anvil : this.anvils) {
            if (anvil.display != null) {
                anvil.display.discard();
            }
        }
        this.anvils.clear();
        for (Trap trap : this.traps) {
            Entity visual = level.getEntity(trap.visual());
            if (visual != null) {
                visual.discard();
            }
        }
        this.traps.clear();
        discard(level, this.summons);
        discard(level, this.projectiles);
        discard(level, this.wave);
        this.loadedWave.clear();
    }

    /**
     * The set is cleared even for UUIDs the level can't resolve, so entities in unloaded chunks
     * are forgotten rather than retried.
     */
    private static void discard(ServerLevel level, Set<UUID> entities) {
        for (UUID id : entities) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                entity.discard();
            }
        }
        entities.clear();
    }

    /**
     * Only the phase, a coarse stage, the seed if one was chosen, and owned entity UUIDs are
     * written. All timers, pads and hazards are rebuilt after load.
     */
    void save(CompoundTag tag) {
        tag.putInt("PrimevalPhase", this.phase);
        // DROP and WAVE are saved as they are; every other stage resumes as CLIMB.
        tag.putInt("PrimevalSavedStage", this.stage == DROP || this.stage == WAVE ? this.stage : CLIMB);
        // The route seed is only saved once one has been chosen.
        if (this.seeded) {
            tag.putLong("PrimevalRouteSeed", this.routeSeed);
        }
        saveIds(tag, "PrimevalWave", this.wave);
        saveIds(tag, "PrimevalSummons", this.summons);
        // Anvil displays are saved with the projectiles so they can be discarded after a reload.
        Set<UUID> savedProjectiles = new HashSet<>(this.projectiles);
        for (Anvil anvil : this.anvils) {
            if (anvil.display != null) {
                savedProjectiles.add(anvil.display.getUUID());
            }
        }
        saveIds(tag, "PrimevalProjectiles", savedProjectiles);
    }

    /**
     * Each UUID is stored through NbtUtils as an int-array tag, which is why loadIds asks for
     * TAG_INT_ARRAY entries.
     */
    private static void saveIds(CompoundTag tag, String key, Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            list.add(NbtUtils.createUUID(id));
        }
        tag.put(key, list);
    }

    /**
     * A missing key yields an empty list, so nothing is added.
     */
    private static void loadIds(CompoundTag tag, String key, Set<UUID> ids) {
        for (Tag entry : tag.getList(key, Tag.TAG_INT_ARRAY)) {
            ids.add(NbtUtils.loadUUID(entry));
        }
    }

    /**
     * floorMod keeps phase within 0..2 for color() and the phase switches; a saved −1 becomes 2.
     * loaded is not set here, so the next tick rebuilds the arena and discards the loaded
     * entities.
     */
    void load(CompoundTag tag) {
        this.phase = Math.floorMod(tag.getInt("PrimevalPhase"), 3);
        int savedStage = tag.getInt("PrimevalSavedStage");
        this.stage = savedStage == DROP || savedStage == WAVE ? savedStage : CLIMB;
        this.seeded = tag.contains("PrimevalRouteSeed");
        this.routeSeed = tag.getLong("PrimevalRouteSeed");
        loadIds(tag, "PrimevalWave", this.wave);
        loadIds(tag, "PrimevalSummons", this.summons);
        loadIds(tag, "PrimevalProjectiles", this.projectiles);
        this.boss.primevalState(this.phase, this.stage);
    }

    /**
     * Setting hurtMarked makes the server send the new velocity to the client, which would
     * otherwise keep its own motion.
     */
    private static void push(ServerPlayer player, Vec3 velocity) {
        player.setDeltaMovement(velocity);
        player.hurtMarked = true;
    }

    /**
     * Splits a packed 0xRRGGBB value into three 0..1 channels; 0x808080 gives about 0.502 for
     * each.
     */
    private static void dust(ServerLevel level, Vec3 where, int rgb, int count) {
        Vector3f tint = new Vector3f(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F);
        level.sendParticles(new DustParticleOptions(tint, 1.05F), where.x, where.y, where.z, count, 0.24, 0.32, 0.24, 0.018);
    }

    /**
     * point is the anvil's current lowest point and moves down as it falls. landedUntil stays 0
     * until it lands and then holds the tick its rest ends. struckPlayer limits each anvil to one
     * hit.
     */
    private static final class Anvil {
        final GridBossCue warning;
        Vec3 point;
        Display.BlockDisplay display;
        double speed;
        long landedUntil;
        boolean struckPlayer;

        Anvil(Vec3 point, GridBossCue warning) {
            this.point = point;
            this.warning = warning;
        }
    }
}
