/*
 * Runs the Oracle boss fight as a server-side state machine that one GridBoss owns and advances
 * through tick. Each cycle draws a shuffled bag of four attacks; each is announced with a cue
 * during PREDICT, carried out during ACTIVE, then followed by a short REST. Once the bag is spent
 * and every summon is gone, three books are shuffled and a player must hit one: the real boss
 * descends into an OPEN window, where afterHit adds a seal, while a copy traps the player instead.
 * Page volleys fire in every attack phase, and each change a client must see is pushed to the boss
 * through sync.
 */
package com.velnelia.entity;

import com.velnelia.effect.ForthcomingSeals;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;
import com.velnelia.tesseract.ForthcomingArena;
import com.velnelia.tesseract.GridBossArenas;

import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/// The Forthcoming Oracle fight: predicted attacks, seal-gated openings, summons
/// and the book shuffle.
public final class ForthcomingFight {
    /**
     * Phase codes stored in phase and sent to the boss by sync; tick's switch throws on any value
     * it has no case for.
     */
    public static final int REST = 0;
    public static final int PREDICT = 1;
    public static final int ACTIVE = 2;
    public static final int OPEN = 3;
    public static final int CLOSE = 5;
    public static final int DESCEND = 6;
    public static final int SHUFFLE = 7;
    public static final int CHOOSE = 8;
    public static final int CLEAR_ADDS = 9;
    public static final int DYING = 10;
    /**
     * Tick counts and block distances shared by the fight and, being public, by other code;
     * HOLE_RADIUS and HOLE_TICKS also configure each spawned BlackHole.
     */
    public static final int OPEN_TICKS = 80;
    public static final int LANDING_TICKS = 14;
    public static final int SEAL_DISPLAY_TICKS = 200;
    public static final int HOLE_TICKS = 300;
    public static final double HOLE_RADIUS = 7.0;
    public static final double THREAD_WIDTH = 0.74;
    public static final double RAIN_SHELTER = 3.1;
    public static final int SUMMON_VARIANTS = 5;
    /**
     * With SWAP_TICKS, these set the shuffle length: 30 + ceil(5 × 11.333…) = 30 + 57 = 87 ticks
     * before CHOOSE.
     */
    private static final int CHOICE_TICKS = 200;
    private static final int SHUFFLE_WINDUP = 30;
    private static final int SWAPS = 5;
    private static final double SWAP_TICKS = 11.333333333333334;
    private static final double HOLE_SPEED = 0.085;
    private static final double SLOT_SPACING = 7.5;

    /**
     * Tag put on every summoned mob; isSummon needs it, together with the TACHYON arena, before
     * the event listeners treat a mob as a summon.
     */
    public static final String SUMMON_TAG = "velnelia.oracle_summon";
    /**
     * Pool for the rain attack; resolve picks one entry at random for each exposed player on every
     * effect pulse.
     */
    private static final List<Holder<MobEffect>> RAIN_EFFECTS = List.of(
            MobEffects.MOVEMENT_SLOWDOWN,
            MobEffects.DIG_SLOWDOWN,
            MobEffects.WEAKNESS,
            MobEffects.POISON,
            MobEffects.WITHER,
            MobEffects.HUNGER,
            MobEffects.CONFUSION,
            MobEffects.DARKNESS,
            MobEffects.LEVITATION
    );
    /**
     * Base angles in degrees of the eight orbiting page slots; a slot index 0..7 picks one entry,
     * and the same index picks the pageMask bit.
     */
    private static final int[] FOLIO_ANGLES = {8, 54, 96, 144, 177, 221, 269, 315};

    private final GridBoss boss;
    /**
     * Attacks left in the current cycle; predict refills it only when it is empty and no cycle is
     * open.
     */
    private final Deque<ForthcomingCue.Attack> bag = new ArrayDeque<>();
    /**
     * Live summons keyed by UUID; tick refreshes each stored reference from the level and drops
     * entries whose mob died.
     */
    private final Map<UUID, Mob> summoned = new HashMap<>();
    /**
     * Summon UUIDs read by load; clear discards any of them still in the level, and save writes
     * them out again.
     */
    private final Set<UUID> savedSummons = new HashSet<>();
    /**
     * UUIDs of fired pages, pruned each tick once the level no longer finds them.
     */
    private final Set<UUID> pages = new HashSet<>();
    private int phase = REST;
    private int seals;
    private int observed; // Seals seen in use this fight
    private int reveal = -1; // Ordinal of the last revealed seal, -1 for none
    /**
     * Single bit, 1 << slot, of the page slot that last fired, sent to the boss; tick resets it to
     * 0 once orbitResume has passed.
     */
    private int pageMask;
    /**
     * Tick at which the current phase times out; state sets it to the entry tick plus the given
     * duration.
     */
    private long next;
    private long entered;
    private long revealUntil;
    private long nextVolley;
    // The slot of the last fired page rejoins the orbit on this tick.
    private long orbitResume;
    /**
     * First tick of the current run with no players, or -1 while players are present.
     */
    private long emptySince = -1;
    private long dodgeCooldown;
    private boolean started;
    /**
     * Set when the bag is filled and cleared when the drained bag hands over to the shuffle, so an
     * empty bag first means a shuffle and only then a refill.
     */
    private boolean cycleStarted;
    /**
     * Limits afterHit to one seal per OPEN window; DESCEND resets it just before OPEN starts.
     */
    private boolean wardApplied;
    /**
     * In phase two a thread attack plays twice; this marks that the perpendicular second pass is
     * still owed.
     */
    private boolean secondThread;
    /**
     * Health threshold fixed at landing for the current opening; a value of 0 or less stops
     * afterHit from adding any seal.
     */
    private float openingFloor;
    /**
     * The predicted attack: kind, points, mob variants, axis and its shown, strike and end ticks;
     * tick, resolve and strikeThreads read it.
     */
    private ForthcomingCue cue;
    /**
     * Short SHIFT cue that moves the boss sideways; while it is live it takes over the boss
     * position in tick.
     */
    private ForthcomingCue dodge;
    private final List<BlackHole> holes = new ArrayList<>(2);
    /**
     * Half the gap between the two phase-two holes, along x or z; Vec3.ZERO when only one hole is
     * used.
     */
    private Vec3 holeSpacing = Vec3.ZERO;
    private Vec3 landingFrom;
    private Vec3 landingAt;
    /**
     * The live book shuffle, or null outside SHUFFLE and CHOOSE.
     */
    private Shuffle shuffle;

    /// Keeps Oracle summons from hurting each other and pins their targets to players.
    public static void register(IEventBus bus) {
        // Runs at HIGHEST priority, so the cancel comes before lower-priority listeners. Damage to
        // a summon is cancelled when it comes from another summon, from a GridBoss in the TACHYON
        // arena, or directly from an Oracle page.
        bus.addListener(EventPriority.HIGHEST, LivingIncomingDamageEvent.class, event -> {
            if (!isSummon(event.getEntity())) return;

            Entity attacker = event.getSource().getEntity();
            Entity projectile = event.getSource().getDirectEntity();
            if (isSummon(attacker)
                    || attacker instanceof GridBoss boss
                    && boss.arena() == GridBossArenas.Arena.TACHYON
                    || projectile instanceof ForthcomingPageEntity)
                event.setCanceled(true);
        });
        // Runs at LOWEST priority, so it sees the target other listeners left. A player target
        // stands; if the first target offered was a player, that player is restored; any other
        // non-null target is cancelled; a null target, which clears it, is let through.
        bus.addListener(EventPriority.LOWEST, LivingChangeTargetEvent.class, event -> {
            if (!isSummon(event.getEntity())) return;
            if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer) return;
            if (event.getOriginalAboutToBeSetTarget()
                    instanceof ServerPlayer player)
                event.setNewAboutToBeSetTarget(player);
            else if (event.getNewAboutToBeSetTarget() != null)
                event.setCanceled(true);
        });
    }

    /**
     * A mob counts as a summon only while it carries SUMMON_TAG and its level is isolated as the
     * TACHYON arena, so tagged mobs elsewhere are left alone.
     */
    private static boolean isSummon(Entity entity) {
        return entity instanceof Mob
                && entity.getTags().contains(SUMMON_TAG)
                && GridBossArenas.isolated(entity.level())
                == GridBossArenas.Arena.TACHYON;
    }

    ForthcomingFight(GridBoss boss) {
        this.boss = boss;
    }

    /**
     * Builds a new ForthcomingArena around the room center on each call; holds no state.
     */
    private ForthcomingArena room() {
        return new ForthcomingArena(boss.roomCenter());
    }

    /// Marks a seal as seen in use.
    void record(ForthcomingSeals.Seal seal) {
        observed |= seal.bit();
    }

    /// 500 → 0, 100 less per seal.
    private float nextWardHealth() {
        return Math.max(0, 500 - 100 * Integer.bitCount(seals));
    }

    /**
     * During OPEN this returns the floor fixed at landing; otherwise it returns the floor the next
     * opening would get, so seals added mid-window don't shift it.
     */
    float floorHealth() {
        return phase == OPEN ? openingFloor : nextWardHealth();
    }

    /// Applies one seal per opening once health reaches the opening floor.
    void afterHit(ServerLevel level) {
        // The 0.001 margin lets a float health that lands just above the floor still count as
        // reaching it.
        if (phase != OPEN || wardApplied || !boss.isAlive()
                || openingFloor <= 0
                || boss.getHealth() > openingFloor + 0.001F) return;

        // Candidate seals are those not yet applied. Seals that need prior use stay out unless
        // record has marked them, and if that leaves nothing, any unused seal may be drawn.
        var unused = Arrays.stream(ForthcomingSeals.Seal.values())
                .filter(s -> (seals & s.bit()) == 0).toList();
        var eligible = unused.stream()
                .filter(s -> !s.requiresUse() || (observed & s.bit()) != 0)
                .toList();
        var pool = eligible.isEmpty() ? unused : eligible;
        var seal = pool.get(level.random.nextInt(pool.size()));
        reveal = seal.ordinal();
        revealUntil = level.getGameTime() + SEAL_DISPLAY_TICKS;
        seals |= seal.bit();
        // Reveal index and end tick go to the client through sync, so the chosen seal shows for
        // SEAL_DISPLAY_TICKS.
        wardApplied = true;
        sync();
        level.playSound(null, boss.blockPosition(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE,
                1.3F, 0.77F);
    }

    /**
     * Only a direct player attack or a projectile whose owner is a valid combatant player counts
     * as a pick, and only during CHOOSE.
     */
    boolean canChoose(DamageSource source) {
        return phase == CHOOSE && source.getEntity() instanceof ServerPlayer player &&
               validPlayer(player) &&
               (source.is(DamageTypes.PLAYER_ATTACK) ||
                source.getDirectEntity() instanceof Projectile);
    }

    /// Handles a player's pick: the real Oracle descends, a copy traps the player.
    void select(ServerLevel level, GridBoss chosen, DamageSource source) {
        // Ignores hits on anything that is not one of the shuffled books.
        if (!canChoose(source) || shuffle == null
                || !shuffle.books().contains(chosen)) return;
        var player = (ServerPlayer) source.getEntity();
        // A copy may only be picked by a player who is not already trapped and may enter the
        // trial; otherwise the hit is ignored and the choice stays open.
        if (chosen != boss
                && (SchrodingerTrap.isTrapped(player)
                || !SchrodingerTrial.canEnter(player, true))) return;
        long now = level.getGameTime();
        clearShuffle();
        if (chosen == boss) {
            landingFrom = boss.position();
            // The landing point is the current position kept 5 blocks inside the room and raised
            // 0.13; tick eases the boss down to it over LANDING_TICKS.
            landingAt = room().clamp(landingFrom, 5)
                    .add(0, 0.13, 0);
            state(DESCEND, now, LANDING_TICKS);
            level.playSound(null, boss.blockPosition(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE,
                    1.65F, 0.7F);
        } else {
            // The amount passed is 60 plus 60% of the player's max health, e.g. 72 for a player
            // with 20 max health.
            SchrodingerTrap.captureFromOracle(level, boss, player,
                    60 + player.getMaxHealth() * 0.6F);
            level.playSound(null, player.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE,
                    1.2F, 0.58F);
            // A wrong pick skips the opening and returns to REST after a SHUFFLE_WINDUP delay.
            state(REST, now, SHUFFLE_WINDUP);
        }
    }

    /**
     * A combatant must share the boss's level, be alive, not be creative or spectator, and stand
     * in the combat area.
     */
    private boolean validPlayer(ServerPlayer player) {
        return player.level() == boss.level() && player.isAlive()
                && !player.isCreative() && !player.isSpectator()
                && boss.containsCombatant(player.position());
    }

    /// A short lateral dodge when hit during attack states, with a cooldown.
    void evade(ServerLevel level, DamageSource source) {
        if (!mainAttacks()
                || !(source.getEntity() instanceof ServerPlayer player)
                || !validPlayer(player)) return;
        long now = level.getGameTime();
        // dodgeCooldown is set to 26 ticks after each dodge, so hits in between don't move the
        // boss.
        if (now < dodgeCooldown) return;

        Vec3 from = boss.position();
        double angle = level.random.nextDouble() * Math.TAU;
        // Tries eight headings 45 degrees apart from a random start and takes the first whose
        // spot, 7.5 blocks out and held 5 blocks inside the room, ends up at least 6 blocks away;
        // if none does, no dodge happens.
        for (int i = 0; i < 8; i++) {
            double a = angle + i * Math.PI / 4;
            Vec3 to = room().clamp(from.add(SLOT_SPACING * Math.cos(a), 0,
                            SLOT_SPACING * Math.sin(a)), 5)
                    .with(Direction.Axis.Y, from.y);
            if (to.distanceToSqr(from) < 36) continue;

            // The dodge lasts 10 ticks, from now to now + 10; tick moves the boss along it with an
            // ease-out curve.
            dodge = new ForthcomingCue(
                    ForthcomingCue.Attack.SHIFT,
                    List.of(from, to), List.of(), 0, now, now, now + 10);
            dodgeCooldown = now + 26;
            sync();
            level.playSound(null, boss.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 1.7F, 0.8F);
            return;
        }
    }

    /**
     * Phases that allow dodges and page volleys; openings, the shuffle and dying are excluded.
     */
    private boolean mainAttacks() {
        return phase == REST || phase == PREDICT || phase == ACTIVE
                || phase == CLEAR_ADDS;
    }

    /**
     * Runs once per server tick: starts the fight on first use, resets it when the arena has been
     * empty long enough, keeps summons and pages in order, places the boss, steps the phase
     * machine, then fires pages.
     */
    void tick(ServerLevel level, List<ServerPlayer> players, long now) {
        // The first tick wipes leftovers such as loaded summons and starts with a 24-tick rest.
        if (!started) {
            started = true;
            clear(level);
            nextVolley = now + pageInterval();
            state(REST, now, 24);
        }

        // With no players the phase machine halts; a reset after 360 ticks happens only when an
        // attack, shuffle, cycle or summon is still in progress.
        if (players.isEmpty()) {
            if (emptySince < 0) emptySince = now;
            // Reset the fight once the arena has stayed empty for a while.
            if (now - emptySince >= 360
                    && (cue != null || shuffle != null || cycleStarted
                    || !summoned.isEmpty())) {
                clear(level);
                state(REST, now, 24);
            }
            return;
        }
        emptySince = -1;

        // Drop dead summons, pull strays back into the room and retarget
        // the nearest player when their target is no longer valid.
        var room = room();
        // If the level now holds another Mob under the stored UUID, that mob replaces the stored
        // reference. Killed or dying summons are dropped, and removed but not killed ones are kept
        // without being moved.
        summoned.entrySet().removeIf(entry -> {
            var summon = entry.getValue();
            var replacement = level.getEntity(entry.getKey());
            if (replacement instanceof Mob mob && mob != summon) {
                summon = mob;
                entry.setValue(mob);
            }
            if (summon.isDeadOrDying()
                    || summon.getRemovalReason()
                    == Entity.RemovalReason.KILLED)
                return true;
            if (summon.isRemoved()) return false;
            if (!room.contains(summon.position())) {
                var homeTo = room.clamp(summon.position(), 3);
                summon.teleportTo(homeTo.x, homeTo.y, homeTo.z);
                summon.setDeltaMovement(Vec3.ZERO);
            }
            // A summon whose target is not a valid player is given the nearest present player;
            // with equal distances the first in the list wins.
            if (!(summon.getTarget() instanceof ServerPlayer target)
                    || !validPlayer(target)) {
                ServerPlayer nearest = null;
                var best = Double.MAX_VALUE;
                for (var candidate : players) {
                    var distance = summon.distanceToSqr(candidate);
                    if (distance < best) {
                        best = distance;
                        nearest = candidate;
                    }
                }
                summon.setTarget(nearest);
            }
            return false;
        });

        pages.removeIf(id -> level.getEntity(id) == null);
        // Once the orbit-resume tick has passed, the fired slot's bit is cleared so the client
        // shows that page back in orbit.
        if (pageMask != 0 && now >= orbitResume) {
            pageMask = 0;
            sync();
        }

        // The first player in the list is the one cues aim at and the boss faces.
        var target = players.getFirst();
        // Boss position has a priority order: an active dodge wins, then the landing in DESCEND or
        // OPEN, then a drift toward the hover point. SHUFFLE and CHOOSE leave positioning to
        // moveShuffle.
        if (dodge != null && now <= dodge.endsAt()) {
            double frame = (double) (now - dodge.shownAt())
                    / (dodge.endsAt() - dodge.shownAt());
            // Ease-out: at frame 0.5 the boss is already 1 - 0.25 = 75% of the way across.
            boss.setPos(dodge.points().getFirst().lerp(dodge.points().getLast(),
                    1 - Math.pow(1 - Math.clamp(frame, 0, 1), 2)));
            var effect = boss.position().add(0, 3, 0);
            level.sendParticles(ChronoParticleRegistry.TEMPORAL_WISP.get(),
                    effect.x, effect.y, effect.z, 8,
                    1.3, 2, .8, 0.025);
            boss.aimOracle(target.getEyePosition());
        } else {
            if (dodge != null) {
                dodge = null;
                sync();
            }
            if (phase == DESCEND || phase == OPEN) {
                double frame = Math.clamp(
                        (now - entered) / (double) LANDING_TICKS, 0, 1);
                // Descent eases in as frame squared, e.g. half time gives a quarter of the path;
                // in OPEN the boss is held at the landing point.
                boss.setPos(phase == OPEN ? landingAt
                        : landingFrom.lerp(landingAt, frame * frame));
                boss.aimOracle(target.getEyePosition());
            } else if (phase != SHUFFLE && phase != CHOOSE) {
                // Closes 10% of the remaining gap to 2.45 above the floor center on each tick.
                boss.setPos(boss.position().lerp(
                        room().floorCenter().add(0, 2.45, 0), 0.1));
                boss.aimOracle(target.getEyePosition());
            }
        }

        switch (phase) {
            case REST -> {
                if (now >= next) predict(level, target, now);
            }
            case PREDICT -> {
                if (now >= next) {
                    start(level, target, now);
                    if (cue.attack() == ForthcomingCue.Attack.THREAD)
                        strikeThreads(level, players);
                }
            }
            case ACTIVE -> {
                resolve(level, players, now);
                if (now >= next) {
                    clearHole();
                    // A phase-two thread attack gets a second prediction on the other axis once
                    // the first one ends; only then does the fight rest.
                    if (cue.attack() == ForthcomingCue.Attack.THREAD && secondThread) {
                        secondThread = false;
                        predictThreads(level, target, now, 1 - cue.axis());
                    } else {
                        cue = null;
                        state(REST, now, 12);
                    }
                }
            }
            case OPEN -> {
                // OPEN lasts OPEN_TICKS, then CLOSE runs for 24 ticks before REST.
                if (now >= next) state(CLOSE, now, 24);
            }
            case CLOSE -> {
                if (now >= next) state(REST, now, 18);
            }
            case DESCEND -> {
                if (now >= next) {
                    // Resets the hit cooldown and fixes the floor at landing; seals added during
                    // OPEN lower the next floor, not this one.
                    boss.invulnerableTime = 0;
                    openingFloor = nextWardHealth();
                    wardApplied = false;
                    level.playSound(null, boss.blockPosition(),
                            SoundEvents.AMETHYST_BLOCK_BREAK,
                            SoundSource.HOSTILE, 2F, 0.72F);
                    level.sendParticles(ChronoParticleRegistry.TEMPORAL_WISP.get(),
                            boss.getX(), boss.getY() + 0.35, boss.getZ(),
                            58, 1.4, 0.22, 1.4, 0.12);
                    state(OPEN, now, OPEN_TICKS);
                }
            }
            case SHUFFLE -> {
                moveShuffle(now);
                if (now >= next) {
                    // Books stop following their scripted paths, so they stay put for CHOOSE.
                    if (shuffle != null)
                        shuffle.books().forEach(book -> book.setOracleMotion(null));
                    state(CHOOSE, now, CHOICE_TICKS);
                }
            }
            case CHOOSE -> {
                if (now >= next) {
                    clearShuffle();
                    state(REST, now, 24);
                }
            }
            case CLEAR_ADDS -> {
                // The shuffle waits until every summon is gone.
                if (summoned.isEmpty()) beginShuffle(level, target, now);
            }
            default -> throw new IllegalStateException("Unknown Oracle phase " + phase);
        }

        // Pages fire every pageInterval ticks, but only in mainAttacks phases; the page clock
        // keeps running through openings and is restarted by state.
        if (mainAttacks() && now >= nextVolley) {
            volley(level, players, now);
            nextVolley = now + pageInterval();
        }
    }

    /**
     * Takes the next attack from the bag, works out its spots, and enters PREDICT with a cue the
     * client can show.
     */
    private void predict(ServerLevel level, ServerPlayer target, long now) {
        if (bag.isEmpty()) {
            // An emptied bag after a cycle leads to the shuffle, waiting in CLEAR_ADDS while
            // summons remain, instead of refilling at once.
            if (cycleStarted) {
                cycleStarted = false;
                if (summoned.isEmpty()) beginShuffle(level, target, now);
                else state(CLEAR_ADDS, now, 0);
                return;
            }
            var order = new ArrayList<>(List.of(
                    ForthcomingCue.Attack.BLACK_HOLE,
                    ForthcomingCue.Attack.THREAD,
                    ForthcomingCue.Attack.RAIN,
                    ForthcomingCue.Attack.SUMMON));
            // Fisher-Yates shuffle, so each of the four attacks appears once per cycle in random
            // order.
            for (int i = order.size() - 1; i > 0; i--)
                Collections.swap(order, i, level.random.nextInt(i + 1));
            bag.addAll(order);
            cycleStarted = true;
        }
        var attack = bag.removeFirst();
        var room = room();
        var center = room.floorCenter();
        // The player's position kept 2.5 blocks inside the room is the anchor for rain and hole
        // spots.
        var base = room.clamp(target.position(), 2.5);
        var spots = new ArrayList<Vec3>();
        var forms = new ArrayList<Integer>();
        // Threads build their own cue and call state themselves, so they skip the shared windup
        // code below.
        if (attack == ForthcomingCue.Attack.THREAD) {
            secondThread = boss.oraclePhaseTwo();
            predictThreads(level, target, now, level.random.nextInt(2));
            return;
        }
        int windup, duration;
        windup = switch (attack) {
            case RAIN -> {
                // One shelter away from the player, a second one mirrored
                // through the room center when it is far enough apart.
                double a = level.random.nextDouble() * Math.TAU;
                // The first shelter goes 8 blocks from the player at a random angle; if clamping
                // pulls it within 5 blocks, the opposite direction is tried.
                var start = room.clamp(base.add(8 * Math.cos(a),
                        0, 8 * Math.sin(a)), 3.4);
                if (start.distanceToSqr(base) < 25)
                    start = room.clamp(base.add(-8 * Math.cos(a),
                            0, -8 * Math.sin(a)), 3.4);
                // Reflects the first shelter through the room center; the second shelter is used
                // only if it lands more than about 7.4 blocks from the first, as 55 is the squared
                // distance.
                var opposite = room.clamp(center.subtract(
                        start.subtract(center)), 3.4);
                spots.add(start);
                if (opposite.distanceToSqr(start) > 55)
                    spots.add(opposite);

                duration = 200;
                yield 65;
            }
            case BLACK_HOLE -> {
                // In phase two the two holes sit 4.3 blocks either side of the point along x or z;
                // the wider clamp keeps both in range.
                var point = room.clamp(base, 7.7);
                if (boss.oraclePhaseTwo()) {
                    holeSpacing = level.random.nextBoolean()
                            ? new Vec3(4.3, 0, 0) : new Vec3(0, 0, 4.3);
                    // Keep both holes inside the room.
                    point = room.clamp(point, 7.7
                            + holeSpacing.length());
                    spots.add(point.add(holeSpacing));
                    spots.add(point.subtract(holeSpacing));
                } else {
                    holeSpacing = Vec3.ZERO;
                    spots.add(point);
                }
                duration = HOLE_TICKS;
                yield 45;
            }
            case SUMMON -> {
                // Pack size is 4 to 6 in phase one and 7 to 9 in phase two, spread evenly on a
                // 9.5-block ring; each spot gets a random variant from 0 to 4.
                int packSize = (boss.oraclePhaseTwo() ? 7 : 4)
                        + level.random.nextInt(3);
                // Summons spawn on a ring around the player.
                double a = level.random.nextDouble() * Math.TAU;
                // Only the ring center is clamped; spawn spots may fall outside the room, and tick
                // later pulls any such summon back in.
                var formation = room.clamp(target.position(), 11);
                for (int i = 0; i < packSize; i++) {
                    double angle = a + i * Math.TAU / packSize;
                    spots.add(formation.add(9.5 * Math.cos(angle), 0, 9.5 * Math.sin(angle)));
                    forms.add(level.random.nextInt(SUMMON_VARIANTS));
                }
                duration = 65;
                yield 45;
            }
            default -> throw new IllegalStateException(
                    "Unexpected scheduled attack " + attack);
        };
        // Each seal cuts 2 ticks off the warning, e.g. rain with 3 seals warns for 65 - 6 = 59
        // ticks; the attack's duration is unchanged.
        windup -= 2 * Integer.bitCount(seals);
        // Times are absolute ticks: shown now, strike after the windup, end after the windup plus
        // duration.
        cue = new ForthcomingCue(attack, List.copyOf(spots), List.copyOf(forms),
                0, now, now + windup, now + windup + duration);
        state(PREDICT, now, windup);
        level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 1.1F, 0.85F);
    }

    /// Lays out parallel threads along one axis; the first one runs through the player.
    private void predictThreads(ServerLevel level, ServerPlayer target,
                                long now, int axis) {
        var room = room();
        var center = room.floorCenter();
        var point = room.clamp(target.position(), 2.5);
        // Lanes run from -34.55 to +34.55 around the center along the chosen axis; axis 0 runs
        // along x and places lanes by z offset.
        double edge = 34.55;
        // The first lane goes through the player, kept at least 1 block inside each edge.
        double aim = Math.clamp(
                axis == 0 ? point.z - center.z : point.x - center.x,
                -edge + 1, edge - 1);
        var safe = new ArrayList<Double>(9);
        safe.add(aim);
        var choices = new ArrayList<Double>(17);
        // Extra lanes use multiples of 4 from -32 to 32 that are more than 2.8 from the player's
        // lane; with aim 5.0 only 4.0 is excluded.
        for (int i = -8; i <= 8; i++)
            if (Math.abs(i * 4.0 - aim) > 2.8) choices.add(i * 4.0);
        // 2 to 5 lanes in total, one of them on the player.
        int required = 2 + level.random.nextInt(4);
        while (safe.size() < required)
            safe.add(choices.remove(level.random.nextInt(choices.size())));

        var lanes = new ArrayList<Vec3>();
        for (double offset : safe) {
            // Each lane is stored as two consecutive points, its two ends, which strikeThreads
            // reads in pairs.
            lanes.add(axis == 0 ? center.add(-edge, 0, offset)
                    : center.add(offset, 0, -edge));
            lanes.add(axis == 0 ? center.add(edge, 0, offset)
                    : center.add(offset, 0, edge));
        }
        int windup = 40;
        int duration = 13;
        cue = new ForthcomingCue(ForthcomingCue.Attack.THREAD,
                List.copyOf(lanes), List.of(), axis, now, now + windup,
                now + windup + duration);
        state(PREDICT, now, windup);
        level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 1.1F, 0.85F);
    }

    private void start(ServerLevel level, ServerPlayer target, long now) {
        switch (cue.attack()) {
            case SUMMON -> {
                for (int index = 0; index < cue.points().size(); index++) {
                    // Point index and variant index match, so each spot gets the mob type drawn
                    // for it; a type that cannot be created leaves that spot empty.
                    var summon = summonType(cue.mobs().get(index))
                            .create(level);
                    if (summon == null) continue;

                    summon.setPos(cue.points().get(index));
                    EventHooks.finalizeMobSpawn(summon, level,
                            level.getCurrentDifficultyAt(summon.blockPosition()),
                            MobSpawnType.MOB_SUMMONED, null);
                    summon.setTarget(target);
                    summon.setPersistenceRequired();
                    summon.addTag(SUMMON_TAG);
                    // Only summons the level accepted are tracked, so removeIf in tick never meets
                    // one that never spawned.
                    if (level.addFreshEntity(summon))
                        summoned.put(summon.getUUID(), summon);
                }
            }
            case BLACK_HOLE -> {
                for (var position : cue.points()) {
                    // Each hole's owner is the boss; the subclass keeps the holes out of saved
                    // data.
                    var hole = new BlackHole(level, boss) {
                        // Never written to disk.
                        public boolean shouldBeSaved() { return false; }
                    };
                    hole.setPos(position.add(0, 0.55, 0));
                    hole.setRadius((float) HOLE_RADIUS);
                    hole.setDamage(12);
                    hole.setDuration(HOLE_TICKS);
                    if (level.addFreshEntity(hole)) holes.add(hole);
                }
            }
            default -> {
            }
        }
        // ACTIVE lasts until the cue's end tick.
        state(ACTIVE, now, (int) (cue.endsAt() - now));
    }

    private void resolve(ServerLevel level, List<ServerPlayer> players, long now) {
        // Holes move each tick and the cue is rebuilt from their positions; rain only deals hits
        // on its pulse ticks.
        if (cue.attack() == ForthcomingCue.Attack.BLACK_HOLE) {
            holes.removeIf(Entity::isRemoved);
            var room = room();
            var live = new ArrayList<Vec3>(holes.size());
            for (int i = 0; i < holes.size(); i++) {
                var hole = holes.get(i);
                // Holes are shared among players by index, so hole 0 follows player 0 and hole 1
                // follows player 1 or, when alone, player 0 again.
                var mark = players.get(i % players.size());
                // With a single player, two holes chase on opposite sides of them.
                var lineOffset = players.size() > 1 || holes.size() == 1
                        ? Vec3.ZERO : holeSpacing.scale(i == 0 ? 1 : -1);
                var goal = room.clamp(mark.position(),
                                7.7 + lineOffset.length())
                        .add(lineOffset).add(0, 0.55, 0);
                var step = goal.subtract(hole.position());
                // Moves at most 0.085 blocks per tick toward the goal; the 0.001 floor avoids
                // dividing by zero when a hole is on its goal.
                var place = hole.position().add(step.scale(
                        Math.min(1, HOLE_SPEED
                                / Math.max(0.001, step.length()))));
                hole.setPos(place);
                // Positions sent to the client are dropped to the floor top.
                live.add(place.with(Direction.Axis.Y, room.floorTop()));
            }
            // The cue is resent every fourth tick only, so the client is not updated on every hole
            // step.
            if (now % 4 == 0 && !live.isEmpty()) {
                cue = new ForthcomingCue(ForthcomingCue.Attack.BLACK_HOLE,
                        List.copyOf(live), List.of(), 0,
                        cue.shownAt(), cue.strikeAt(), cue.endsAt());
                sync();
            }
            return;
        }

        if (cue.attack() != ForthcomingCue.Attack.RAIN) return;
        long elapsed = now - cue.strikeAt();
        // Counting from the strike tick, damage lands when elapsed % 16 is 8 (8, 24, 40…) and
        // effects when elapsed % 20 is 0 (0, 20, 40…); at 40 both apply.
        if (elapsed % 16 != 8 && elapsed % 20 != 0) return;
        for (var player : players) {
            if (sheltered(cue, player.position())) continue;
            // 10 magic damage per pulse to players outside every shelter.
            if (elapsed % 16 == 8)
                player.hurt(level.damageSources().indirectMagic(boss, boss), 10);
            // A player killed by the damage pulse gets no effect; a 200-tick effect is added on
            // every twentieth tick.
            if (!player.isAlive() || elapsed % 20 != 0) continue;

            var effect = RAIN_EFFECTS.get(
                    level.random.nextInt(RAIN_EFFECTS.size()));
            player.addEffect(new MobEffectInstance(effect, 200), boss);
        }
    }

    private void strikeThreads(ServerLevel level, List<ServerPlayer> players) {
        level.playSound(null, boss.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.HOSTILE, 1.3F, 1.28F);
        // Draws 13 evenly spaced spark points along each lane pair.
        for (int lane = 0; lane < cue.points().size(); lane += 2) {
            var a = cue.points().get(lane);
            var b = cue.points().get(lane + 1);
            for (int i = 0; i <= 12; i++) {
                var point = a.lerp(b, i / 12.0).add(0, 0.24, 0);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                        6, 0.24, 0.22, 0.24, 0.09);
                level.sendParticles(ChronoParticleRegistry.TEMPORAL_WISP.get(),
                        point.x, point.y, point.z, 4, 0.41, 0.22, 0.41, 0.16);
            }
        }
        for (var player : players) {
            var position = player.position();
            // Players more than 4.5 blocks above the floor jump clear of every lane.
            if (position.y > room().floorTop() + 4.5) continue;
            for (int lane = 0; lane < cue.points().size(); lane += 2) {
                if (segmentDistance(position, cue.points().get(lane),
                        cue.points().get(lane + 1)) > THREAD_WIDTH) continue;
                // Copies the effect list first because removing effects changes it while the loop
                // runs.
                for (var effect : List.copyOf(player.getActiveEffects())) {
                    if (effect.getEffect().value().isBeneficial())
                        player.removeEffect(effect.getEffect());
                }
                player.hurt(level.damageSources().mobAttack(boss), 30);
                // One hit per player even where lanes cross.
                break;
            }
        }
    }

    /**
     * Pages fire every 10 ticks in phase two and every 20 ticks before it.
     */
    private int pageInterval() {
        return boss.oraclePhaseTwo() ? 10 : 20;
    }

    private void volley(ServerLevel level, List<ServerPlayer> players, long now) {
        // A random slot fires at a random player, starting from where that page sits in the orbit
        // this tick.
        int slot = level.random.nextInt(FOLIO_ANGLES.length);
        var target = players.get(level.random.nextInt(players.size()));
        var spawn = folioPosition(boss, slot, now);
        var direction = target.getEyePosition().subtract(spawn).normalize();
        var page = new ForthcomingPageEntity(level, boss);
        page.setPos(spawn);
        page.shoot(direction.x, direction.y, direction.z, ForthcomingPageEntity.SPEED, 0);
        if (level.addFreshEntity(page)) {
            pages.add(page.getUUID());
            // Only the latest slot is marked; it rejoins the orbit after 10 ticks in phase two or
            // 15 before it.
            pageMask = 1 << slot;
            orbitResume = now + Math.min(15, pageInterval());
            sync();
            level.playSound(null, boss.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.HOSTILE, 1.05F, 0.82F);
        }
    }

    /// Position of an orbiting page around the boss, in the boss's yaw frame.
    private Vec3 folioPosition(GridBoss boss, int slot, long tick) {
        // age runs from 0 to just under 8 over a 160-tick loop, giving one full turn per loop and
        // an up-and-down cycle every 80 ticks.
        var age = Math.floorMod(tick, 160) / 20.0;
        // fade rises from 0 to 1 over the first 20 ticks of the current phase.
        double fade = Math.clamp((tick - entered) / 20.0, 0, 1);
        // Smoothstep, 3f² - 2f³, so the fade starts and ends gently; at 0.5 it stays 0.5.
        fade *= fade * (3 - 2 * fade);
        // In PREDICT the orbit stops and the pages ease into a small fixed turn and lift.
        double rotation = phase == PREDICT ? 0.13 * fade
                : age * Math.TAU / 8;
        double bob = phase == PREDICT ? 0.21 * fade
                : 0.52 * Math.sin(age * Math.TAU / 4);
        double angle = Math.toRadians(FOLIO_ANGLES[slot]) + rotation;
        var body = new Vec3(
                (34.9 + 1.9 * Math.cos(slot * 1.27)) * Math.cos(angle),
                (29 + (slot % 3) * 1.85) * Math.sin(angle),
                8 + 8.7 * Math.sin(angle + 0.45)
                        + 2.9 * Math.cos(2 * angle - 0.5));
        // The body shape is built at large scale, then tilted by the bob, lifted and shrunk to
        // 0.19 before turning by the boss's yaw.
        body = body.zRot((float) Math.toRadians(1.2 * bob))
                .add(0, 22 + bob, 0).scale(0.19);
        // Turned by the negative yaw, so slots keep their place around the boss as it turns.
        var origin = boss.position().add(body
                    .yRot((float) -Math.toRadians(boss.getYRot())));
        // Keep pages above the floor.
        return origin.with(Direction.Axis.Y, Math.max(
                new ForthcomingArena(boss.roomCenter()).floorTop() + 0.65,
                origin.y));
    }

    /**
     * Lines up three books across the line from the room center toward the target, hides the real
     * boss among two copies, and plans five adjacent swaps that each book plays out from its
     * motion script.
     */
    private void beginShuffle(ServerLevel level, ServerPlayer target, long now) {
        clearPages(level);
        dodge = null;
        var center = room().floorCenter().add(0, 1.55, 0);
        var toward = target.position().subtract(center)
                .multiply(1, 0, 1).normalize();
        if (toward.horizontalDistanceSqr() < 0.1)
            toward = new Vec3(0, 0, 1);
        // side is toward turned 90 degrees on the horizontal plane; slots lie 7.5 blocks apart
        // along it with the boss in the middle.
        var side = new Vec3(toward.z, 0, -toward.x);
        var slots = List.of(center.subtract(side.scale(SLOT_SPACING)), center,
                center.add(side.scale(SLOT_SPACING)));
        var copyA = makeCopy(level, slots.getFirst());
        var copyB = makeCopy(level, slots.getLast());
        // If either copy fails, both are dropped and the cycle is marked open again, so the next
        // predict on an empty bag retries the shuffle after 20 ticks.
        if (copyA == null || copyB == null) {
            if (copyA != null) copyA.discard();
            if (copyB != null) copyB.discard();
            cycleStarted = true;
            state(REST, now, 20);
            return;
        }

        var books = List.of(copyA, boss, copyB);
        var roster = new ArrayList<>(books);
        // plans are indexed by book, in books order, while roster tracks which book sits in each
        // slot after each swap.
        var plans = List.of(new ArrayList<GridBoss.OracleStep>(),
                new ArrayList<GridBoss.OracleStep>(),
                new ArrayList<GridBoss.OracleStep>());
        for (int swap = 0; swap < SWAPS; swap++) {
            // left is 0 or 1, so each swap trades the middle slot with one of the ends.
            int left = level.random.nextInt(2);
            int right = left + 1;
            int arcSign = level.random.nextBoolean() ? 1 : -1;
            for (int slot = 0; slot < roster.size(); slot++) {
                int destination = slot == left ? right
                        : slot == right ? left : slot;
                int bend = slot == left ? arcSign
                        : slot == right ? -arcSign : 0;
                // The two swapping books curve in opposite directions, and the book not in the
                // swap gets a step that stays in its slot with no bend.
                plans.get(books.indexOf(roster.get(slot))).add(
                        new GridBoss.OracleStep(
                                slots.get(slot), slots.get(destination), bend));
            }
            Collections.swap(roster, left, right);
        }
        // Each book gets its whole path and starts moving after SHUFFLE_WINDUP; it is placed in
        // its starting slot at once.
        for (int i = 0; i < books.size(); i++) {
            books.get(i).setOracleMotion(new GridBoss.OracleMotion(
                    now + SHUFFLE_WINDUP, SWAP_TICKS, toward, List.copyOf(plans.get(i))));
            setBookPosition(books.get(i), slots.get(i), toward);
        }
        shuffle = new Shuffle(books, toward);
        // SHUFFLE ends after the windup plus all swaps, rounded up to whole ticks.
        state(SHUFFLE, now, SHUFFLE_WINDUP + (int) Math.ceil(SWAPS * SWAP_TICKS));
        level.playSound(null, boss.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.HOSTILE, 1.65F, 0.7F);
    }

    /**
     * Returns null if the type cannot be created or the level refuses the copy, so beginShuffle
     * can back out.
     */
    private GridBoss makeCopy(ServerLevel level, Vec3 position) {
        var copy = ChronoEntityTypeRegistry.FORTHCOMING.get().create(level);
        if (copy == null) return null;

        copy.makeOracleMirage(boss, position);
        return level.addFreshEntity(copy) ? copy : null;
    }

    private void moveShuffle(long now) {
        if (shuffle == null) return;
        for (var book : shuffle.books()) {
            var position = book.oracleShufflePosition(now);
            // A null position leaves the book where it is on that tick.
            if (position != null) setBookPosition(book, position, shuffle.front());
        }
    }

    private static void setBookPosition(GridBoss book, Vec3 position, Vec3 front) {
        book.setPos(position);
        // Faces the book along front from its mid-height.
        book.aimOracle(position.add(front).add(0, book.getBbHeight() * 0.5, 0));
    }

    /**
     * True when the point is within 3.1 blocks of any point of the cue, measured across the ground
     * only; used both here and publicly.
     */
    public static boolean sheltered(ForthcomingCue rain, Vec3 position) {
        return rain.points().stream().anyMatch(sanctuary ->
                sanctuary.subtract(position).horizontalDistanceSqr()
                        < RAIN_SHELTER * RAIN_SHELTER);
    }

    private static double segmentDistance(Vec3 point, Vec3 start,
                                          Vec3 end) {
        // Horizontal distance only; height is ignored.
        var segment = end.subtract(start).multiply(1, 0, 1);
        var relative = point.subtract(start).multiply(1, 0, 1);
        // The projection fraction is clamped to 0..1 so points past an end measure to that end;
        // the 0.0001 floor guards a zero-length lane. E.g. start (0,0,0), end (10,0,0) and point
        // (12,5,3) give fraction 1 and distance √13 ≈ 3.6.
        var fraction = Math.clamp(relative.dot(segment)
                / Math.max(0.0001, segment.lengthSqr()), 0, 1);
        return relative.subtract(segment.scale(fraction))
                .horizontalDistance();
    }

    /**
     * Variants 0 to 3 each map to one type; 4 and any other value fall to the last one.
     */
    public static EntityType<? extends Mob> summonType(int variant) {
        return switch (variant) {
            case 0 -> ChronoEntityTypeRegistry.PHASING_ZOMBIE.get();
            case 1 -> ChronoEntityTypeRegistry.PHASING_SKELETON.get();
            case 2 -> ChronoEntityTypeRegistry.CHRONOMALY.get();
            case 3 -> ChronoEntityTypeRegistry.TACHYON_INTERCEPTOR.get();
            default -> ChronoEntityTypeRegistry.CHRONO_PARASITE.get();
        };
    }

    /**
     * Every phase change runs through here, so the entry tick, the timeout and the client copy are
     * updated together.
     */
    void state(int value, long now, int ticks) {
        phase = value;
        entered = now;
        next = now + ticks;
        // Resting outside an attack cycle restarts a stale page clock.
        if (value == REST && nextVolley < now && !cycleStarted) nextVolley = now + pageInterval();
        sync();
    }

    /**
     * Sends all client-visible fight state to the boss in one call; fields changed without it are
     * not seen by clients.
     */
    private void sync() {
        boss.oracleSync(phase, entered, next, seals, reveal, revealUntil,
                cue, dodge, pageMask);
    }

    private void clearHole() {
        holes.forEach(Entity::discard);
        holes.clear();
    }

    /**
     * Dissolves pages the level still holds, then forgets all of them and the fired-slot bit.
     */
    private void clearPages(ServerLevel level) {
        for (var id : pages) {
            var page = level.getEntity(id);
            if (page instanceof ForthcomingPageEntity firedPage)
                firedPage.dissolve(level);
        }
        pages.clear();
        pageMask = 0;
    }

    /**
     * Discards the copies, keeping the real boss, and stops its scripted motion, so ending the
     * shuffle early leaves only the real boss.
     */
    private void clearShuffle() {
        if (shuffle == null) return;
        boss.setOracleMotion(null);
        for (var book : shuffle.books())
            if (book != boss) book.discard();
        shuffle = null;
        cue = null;
    }

    /// Removes every entity the fight spawned and resets the attack cycle.
    void clear(ServerLevel level) {
        clearHole();
        clearPages(level);
        clearShuffle();
        // Summons tracked now and UUIDs from a save are both discarded; saved ones are looked up
        // in the level first, as they may not be loaded.
        summoned.values().forEach(Entity::discard);
        for (var id : savedSummons) {
            var entity = level.getEntity(id);
            if (entity != null) entity.discard();
        }
        summoned.clear();
        savedSummons.clear();
        cue = null;
        dodge = null;
        cycleStarted = false;
        secondThread = false;
        bag.clear();
    }

    /**
     * Reveal data is written only while the display is still running, so a reload after it expired
     * shows nothing.
     */
    void save(CompoundTag tag) {
        tag.putInt("OracleSeals", seals);
        if (reveal >= 0 && revealUntil > boss.level().getGameTime()) {
            tag.putInt("OracleReveal", reveal);
            tag.putLong("OracleRevealUntil", revealUntil);
        }
        tag.putInt("OracleObserved", observed);
        var ids = new ListTag();
        // Live and loaded summon UUIDs go in one list, so a later clear can find and discard
        // summons from before a reload.
        for (var id : summoned.keySet()) ids.add(NbtUtils.createUUID(id));
        for (var id : savedSummons) ids.add(NbtUtils.createUUID(id));
        tag.put("OracleSummons", ids);
    }

    void load(CompoundTag tag) {
        // Keeps only the low nine bits of both masks.
        seals = tag.getInt("OracleSeals") & 0x1FF;
        observed = tag.getInt("OracleObserved") & 0x1FF;
        if (tag.contains("OracleReveal")) {
            reveal = tag.getInt("OracleReveal");
            revealUntil = tag.getLong("OracleRevealUntil");
        }
        // UUIDs are stored as int-array tags, so only entries of that type are read back.
        for (var id : tag.getList("OracleSummons", Tag.TAG_INT_ARRAY))
            savedSummons.add(NbtUtils.loadUUID(id));
    }

    /**
     * books keeps the order copy, boss, copy from beginShuffle; front is the direction from the
     * room center toward the target.
     */
    private record Shuffle(List<GridBoss> books, Vec3 front) {}
}
