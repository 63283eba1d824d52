/*
 * Lets an equipped Epoch's Spellbook re-cast spells through temporary double entities, driven by
 * the manualCast hook and a server tick listener. manualCast either queues a Future bonus or, in
 * the Past era, stores the spell on the book and arms a ready time in PAST. tick then advances
 * running channels, fires queued bonuses and starts Past echoes once they are ready and enemies
 * are in sight. Every echo goes through cast, which turns the player via aimed inside an
 * EpochSpellScope; continuous spells are carried across ticks in CHANNELS until finishChannel.
 * Entities spawned inside the scope are tagged, and their palette is sent to clients at the end of
 * the tick.
 */
package com.velnelia.item;

import com.velnelia.VelneliaMod;
import com.velnelia.entity.ChronoDoubleEntity;
import com.velnelia.network.ChronoNetwork;
import com.velnelia.network.PhaseStepPayload;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;
import com.velnelia.temporal.chronodouble.ChronoDoubleGeometry;
import com.velnelia.temporal.chronodouble.ChronoDoubleManager;
import com.velnelia.tesseract.GridGravity;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.network.SyncManaPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Echo casting for the Epoch's Spellbook. Every echo runs the spell's own cast
 * logic; the era only decides which spell is cast.
 * <ul>
 *   <li>FUTURE — each spell cast from a spellbook, sword or scroll queues a
 *       School Bonus: a *different* random learned spell of that school, cast in blue.</li>
 *   <li>PAST — re-casts the last spell cast in the book, in gold, once per spell
 *       cooldown while enemies are near; until a spell has been cast at least
 *       once, nothing echoes.</li>
 * </ul>
 * All entities a spell spawns are caught ({@link EpochSpellScope}) and accent-tinted.
 */
public final class EpochBookCasting {

    /**
     * Custom-data key on the book that holds the remembered spell's id. The rank sits beside it
     * under its own key, and tick reads that rank when PAST has no matching entry.
     */
    private static final String MEMORY = "VelneliaLastSpell";

    /**
     * Per-player Past state: the spell and rank to echo, plus ready, the game time from which the
     * next echo may fire.
     */
    private record Remembered(AbstractSpell spell, int level, long ready) {
    }

    /**
     * A Future bonus queued by manualCast and consumed on the next tick. level is the player's
     * level at cast time, so a player who changed dimension in between gets no bonus.
     */
    private record Bonus(UUID owner, ServerLevel level, AbstractSpell spell, int rank, Vec3 aim) {
    }

    /**
     * A same-school spell that could serve as a bonus, with the ranks that share the cast spell's
     * rarity; candidates with no such rank are dropped.
     */
    private record Candidate(AbstractSpell spell, int[] ranks) {
    }

    /**
     * State for one continuous echo cast. The echo's own MagicData, which carries the cast
     * duration, is kept apart from the player's, and cost is the half-price mana charged on each
     * pulse.
     */
    private record Channel(ServerPlayer player, ServerLevel level, AbstractSpell spell, int rank, Vec3 aim,
            EpochPalette palette, ChronoDoubleEntity echo, MagicData magic, float cost) {
    }

    /**
     * Per-player state here is keyed by player UUID, and every static collection is emptied when
     * the server stops.
     */
    private static final Map<UUID, Remembered> PAST = new HashMap<>();
    private static final List<Bonus> FUTURE = new ArrayList<>();
    // Continuous echo casts, held until their cast time runs out.
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    // Spells whose echo already failed, so each broken spell warns only once.
    private static final Set<String> FAILED_SPELLS = new HashSet<>();

    private EpochBookCasting() {
    }

    /**
     * Hooks the tick, entity-join and start-tracking listeners, plus cleanup. Logging out drops
     * the player's Past state and cancels any running channel, which discards its double; server
     * stop empties every static collection so nothing carries into the next server.
     */
    public static void register(IEventBus bus) {
        bus.addListener(EpochBookCasting::tick);
        bus.addListener(EpochBookCasting::joined);
        bus.addListener(EpochBookCasting::tracking);
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            PAST.remove(event.getEntity().getUUID());
            Channel channel = CHANNELS.remove(event.getEntity().getUUID());
            if (channel != null) {
                finishChannel(channel, true);
            }
        });
        bus.addListener((ServerStoppingEvent event) -> {
            PAST.clear();
            FUTURE.clear();
            CHANNELS.clear();
            NEW_EFFECTS.clear();
            FAILED_SPELLS.clear();
        });
    }

    /** The equipped Epoch's Spellbook, or EMPTY. */
    private static ItemStack book(LivingEntity entity) {
        // Only players are searched for a Curios spellbook slot, so any other entity reads as
        // having no book.
        if (!(entity instanceof Player)) {
            return ItemStack.EMPTY;
        }
        ICurioStacksHandler slot = CuriosApi.getCuriosInventory(entity)
                .flatMap(curios -> curios.getStacksHandler(Curios.SPELLBOOK_SLOT))
                .orElse(null);
        if (slot == null) {
            return ItemStack.EMPTY;
        }
        IDynamicStackHandler stacks = slot.getStacks();
        // The first Epoch's Spellbook found in the slot wins; other stacks there are ignored.
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (stack.getItem() instanceof EpochSpellbookItem) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Per-school points: 5 for each active spell of that school in the book. */
    public static Map<SchoolType, Integer> schoolPoints(ItemStack book) {
        Map<SchoolType, Integer> points = new LinkedHashMap<>();
        ISpellContainer container = ISpellContainer.get(book);
        if (container != null) {
            // Each active spell adds 5 to its school, so a book with three fire spells and one ice
            // spell maps fire to 15 and ice to 5. A stack with no spell container gives an empty
            // map.
            container.getActiveSpells().forEach(slot -> points.merge(slot.getSpell().getSchoolType(), 5, Integer::sum));
        }
        return points;
    }

    /** The spell the Past era re-casts: the book's one remembered spell. */
    private static AbstractSpell remembered(ItemStack stack) {
        // The stored id is parsed with tryParse; an id that fails to parse yields
        // SpellRegistry.none(), which callers treat as no memory.
        ResourceLocation id = ResourceLocation.tryParse(stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag().getString(MEMORY));
        return id == null ? SpellRegistry.none() : SpellRegistry.getSpell(id);
    }

    public static SchoolType rememberedSchool(ItemStack stack) {
        AbstractSpell spell = remembered(stack);
        // Null when nothing is remembered, so power's equals check cannot match.
        return spell == SpellRegistry.none() ? null : spell.getSchoolType();
    }

    /** Era-shaped school power: past 30% in its one remembered school,
     *  future the school's points as a fraction of 100. */
    public static double power(LivingEntity entity, SchoolType school) {
        ItemStack book = book(entity);
        if (!(book.getItem() instanceof EpochSpellbookItem item)) {
            return 0;
        }
        // Example: in the Past era with a remembered fire spell, fire gives 0.30 and every other
        // school 0. In the Future era, a school with 20 points gives 0.20.
        if (item.era() == EpochSpellbookItem.Era.PAST) {
            return school.equals(rememberedSchool(book)) ? 0.30 : 0;
        }
        return schoolPoints(book).getOrDefault(school, 0) / 100.0;
    }

    /** Intercept for a spell the player just cast from a spellbook, sword or scroll. */
    public static void manualCast(ServerPlayer player, AbstractSpell spell, int rank, CastSource source) {
        // Echo casts themselves use CastSource.NONE, so they are rejected here and never queue
        // further bonuses or overwrite the Past memory.
        if (source != CastSource.SPELLBOOK && source != CastSource.SWORD && source != CastSource.SCROLL) {
            return;
        }
        if (spell == SpellRegistry.none()) {
            return;
        }
        ItemStack book = book(player);
        if (!(book.getItem() instanceof EpochSpellbookItem item)) {
            return;
        }
        if (item.era() == EpochSpellbookItem.Era.FUTURE) {
            // The aim is captured at the moment of the real cast and reused when the bonus fires
            // on the next tick.
            FUTURE.add(new Bonus(player.getUUID(), player.serverLevel(), spell, rank, echoAim(player)));
        } else {
            // Spells are compared by identity, so the id is rewritten only when the remembered
            // spell changes.
            if (remembered(book) != spell) {
                CustomData.update(DataComponents.CUSTOM_DATA, book, tag -> tag.putString(MEMORY, spell.getSpellId()));
            }
            // The rank remembered is the one the player actually used, so the
            // echo re-casts exactly what was last cast.
            CustomData.update(DataComponents.CUSTOM_DATA, book, tag -> tag.putInt("VelneliaLastRank", rank));
            // Each manual cast restarts the Past timer, so the echo waits a full interval after
            // the player's own cast.
            PAST.put(player.getUUID(), new Remembered(spell, rank, player.serverLevel().getGameTime()
                    + interval(spell)));
        }
    }

    private static int interval(AbstractSpell spell) {
        // A spell with no cooldown echoes every 20 ticks; one with a 100-tick cooldown echoes
        // every 100.
        return spell.getSpellCooldown() > 0 ? spell.getSpellCooldown() : 20;
    }

    /** Where a copied Future cast points: the offset to the entity the player is
     *  looking at within 40 blocks, else the player's look direction. */
    private static Vec3 echoAim(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        // The look ray is cut at the first block collider, with fluids ignored, so entities behind
        // walls are not picked.
        Vec3 end = player.level().clip(new ClipContext(eye, eye.add(look.scale(40)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
        // Only living, alive, pickable entities along the ray up to that point count. The search
        // box is the player's box stretched along the ray and grown by 1.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1),
                entity -> entity instanceof LivingEntity living && living.isAlive() && living.isPickable());
        // A hit gives an eye-to-target vector, usually longer than 1, while the fallback is the
        // unit look vector; aimed tells the two apart by length.
        return hit == null ? look : hit.getLocation().subtract(eye);
    }

    /**
     * Order within one server tick: running channels first, then queued Future bonuses, then Past
     * echoes, and last the palette broadcast for entities any of them spawned.
     */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // advanceChannel returns false once a channel has finished or been cancelled, and that
        // drops it from the map.
        CHANNELS.values().removeIf(channel -> !advanceChannel(channel));

        // Future: fire the queued School Bonuses — each casts another spell of
        // the school the player just cast from, in blue.
        if (!FUTURE.isEmpty()) {
            // Snapshot and clear before casting, so any bonus added while these casts run waits
            // for the next tick instead of changing the list under the loop.
            List<Bonus> queue = List.copyOf(FUTURE);
            FUTURE.clear();
            for (Bonus bonus : queue) {
                ServerPlayer player = server.getPlayerList().getPlayer(bonus.owner());
                // A bonus is dropped, not retried, if its owner left, changed level or cannot echo
                // right now.
                if (player == null || player.level() != bonus.level() || !canEcho(player)) {
                    continue;
                }
                ItemStack book = book(player);
                if (!(book.getItem() instanceof EpochSpellbookItem item) || item.era() != EpochSpellbookItem.Era.FUTURE) {
                    continue;
                }
                // A different random learned spell of the same school that is not
                // already in the book, at a random rank of the cast spell's rarity.
                // If a pick declines (cooldown / no target), the next one is tried.
                ISpellContainer already = ISpellContainer.get(book);
                // The rarity is the cast spell's rarity at the rank the player actually used.
                SpellRarity rarity = bonus.spell().getRarity(bonus.rank());
                List<Candidate> others = new ArrayList<>(SpellRegistry.getSpellsForSchool(bonus.spell().getSchoolType())
                        .stream().filter(spell -> spell != bonus.spell() && spell.isEnabled()
                                && spell.isLearned(player)
                                && (already == null || already.getIndexForSpell(spell) < 0))
                        // Only the ranks at the cast spell's own rarity qualify.
                        .map(spell -> new Candidate(spell, SpellRarityLevels.ranks(spell, rarity)))
                        .filter(candidate -> candidate.ranks().length > 0).toList());
                while (!others.isEmpty()) {
                    // Each pick is removed, so every candidate is tried at most once; if all of
                    // them decline, no bonus is cast.
                    Candidate pick = others.remove(player.getRandom().nextInt(others.size()));
                    int[] ranks = pick.ranks();
                    if (cast(player, pick.spell(), ranks[player.getRandom().nextInt(ranks.length)], bonus.aim(), false)) {
                        break;
                    }
                }
            }
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!canEcho(player)) {
                continue;
            }
            ItemStack book = book(player);
            if (!(book.getItem() instanceof EpochSpellbookItem item) || item.era() != EpochSpellbookItem.Era.PAST) {
                // Leaving the Past era, or removing the book, forgets the timer, so it starts
                // afresh when Past resumes.
                PAST.remove(player.getUUID());
                continue;
            }
            // Past: re-cast the last spell cast in the book, only while fighting —
            // and never by replacing input the player themselves began.
            AbstractSpell spell = remembered(book);
            if (spell == SpellRegistry.none() || !spell.isEnabled()) {
                continue;
            }
            long now = player.level().getGameTime();
            Remembered stored = PAST.get(player.getUUID());
            // The first tick that sees a new remembered spell only arms the timer without casting,
            // so the first echo comes one interval later.
            if (stored == null || stored.spell() != spell) {
                // Adopt a freshly remembered spell at the rank last stored on the
                // book (at least 1).
                int rank = book.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getInt("VelneliaLastRank");
                // A missing rank reads as 0 from the tag, hence the floor of 1; cast then clamps
                // it to the spell's own range.
                PAST.put(player.getUUID(), new Remembered(spell, Math.max(1, rank), now + interval(spell)));
                continue;
            }
            // Skip while the timer is still running, while an echo channel is open, or while the
            // player is casting by hand.
            if (now < stored.ready() || CHANNELS.containsKey(player.getUUID())
                    || MagicData.getPlayerMagicData(player).isCasting()) {
                continue;
            }
            // Threats are mobs within 18 blocks of the player's box that are hostile or targeting
            // the player, not allied either way, alive and in line of sight.
            List<Mob> threats = player.serverLevel().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(18),
                    mob -> (mob instanceof Enemy || mob.getTarget() == player)
                            && !player.isAlliedTo(mob) && mob.isAlive() && !mob.isAlliedTo(player)
                            && player.hasLineOfSight(mob));
            if (threats.isEmpty()) {
                continue;
            }
            // Random target among the nearest three, not always the closest.
            threats.sort(Comparator.comparingDouble(player::distanceToSqr));
            // With five threats the index is drawn from 0 to 2 of the distance-sorted list; with a
            // single threat it is always the nearest.
            Mob target = threats.get(player.getRandom().nextInt(Math.min(threats.size(), 3)));
            // Aim is the vector from the player's eye to the target's box centre; aimed later
            // shifts it to start at the echo.
            Vec3 aim = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
            // The timer is reset before casting, so a declined or failed echo still waits a full
            // interval before the next try.
            PAST.put(player.getUUID(), new Remembered(spell, stored.level(), now + interval(spell)));
            cast(player, spell, stored.level(), aim, true);
        }

        // Stamp the accent once each new echo spell-effect entity exists.
        for (Entity entity : NEW_EFFECTS) {
            // Entities removed within the same tick are skipped, and the list is cleared
            // afterwards so each entity is announced once.
            if (!entity.isRemoved()) {
                sendPalette(entity);
            }
        }
        NEW_EFFECTS.clear();
    }

    /** Bonus copies and autocasts wait while the player is dead, spectating,
     *  changing dimension, or inside a Schrödinger trial or trap. */
    private static boolean canEcho(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isChangingDimension()
                && !SchrodingerTrial.isInTrial(player) && !SchrodingerTrap.isTrapped(player);
    }

    /** Cast one spell through an echo double, with CastSource.NONE.
     *  One-shot spells resolve immediately; continuous spells open a
     *  {@link Channel} instead and end at their cast time. */
    private static boolean cast(ServerPlayer player, AbstractSpell spell, int rank, Vec3 aim, boolean gold) {
        // Spells with no cast type cannot be echoed; false tells the Future loop to try another
        // pick.
        if (spell.getCastType() == CastType.NONE) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        // The rank is clamped into the spell's range, so a stored rank below the minimum casts at
        // the minimum level.
        int lvl = Math.clamp(rank, spell.getMinLevel(), spell.getMaxLevel());
        MagicData spellbookMagic = MagicData.getPlayerMagicData(player);
        // Echoes cost half the spell's mana.
        float cost = Math.max(0, spell.getManaCost(lvl)) * 0.5f;
        // Example: a spell costing 40 mana echoes for 20 and is skipped unless the player holds at
        // least 20. Negative costs count as 0.
        if (spellbookMagic.getMana() < cost) {
            // Not enough mana: the echo is skipped.
            return false;
        }
        // Other listeners see the echo as a CastSource.NONE pre-cast and may cancel it, which
        // declines the echo.
        if (NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player,
                spell.getSpellId(), lvl, spell.getSchoolType(), CastSource.NONE)).isCanceled()) {
            return false;
        }
        boolean channeled = spell.getCastType() == CastType.CONTINUOUS;
        // One channel per player at most, and none while the player is already casting, since
        // CHANNELS holds one entry per player.
        if (channeled && (CHANNELS.containsKey(player.getUUID()) || spellbookMagic.isCasting())) {
            return false;
        }
        // The echo casts with its own MagicData, kept apart from the player's casting state; the
        // player's data is used only for mana.
        MagicData magic = new MagicData(true);
        magic.setSyncedData(new SyncedSpellData(player));
        EpochPalette palette = gold ? EpochPalette.GOLD : EpochPalette.BLUE;
        // The side is chosen before the double is placed, so the aim is offset from the same spot
        // the double stands on.
        Vec3 pose = echoOffset(player, palette);
        Vec3 spawn = player.position().add(pose);
        ChronoDoubleEntity echo = ChronoEntityTypeRegistry.CHRONO_DOUBLE.get().create(level);
        // create may return null, and then the cast is declined.
        if (echo == null) {
            return false;
        }
        // Everything that can fail runs inside aimed, so the player is turned toward the target
        // and spawned entities are caught in the palette scope.
        boolean started = aimed(player, spell, aim, palette, pose, () -> {
            if (!spell.checkPreCastConditions(level, lvl, player, magic)) {
                return false;
            }
            // The double lives through a channel's cast time plus a short fade;
            // one-shot spells get only the fade.
            int castFor = channeled ? Math.max(1, spell.getEffectiveCastTime(lvl, player)) : 0;
            // The double lives for the channel length plus 8 ticks of fade; a one-shot echo gets
            // only the 8.
            echo.configureBookEcho(player, palette, castFor + 8);
            echo.moveTo(spawn.x, spawn.y, spawn.z, player.getYRot(), player.getXRot());
            if (!level.addFreshEntity(echo)) {
                return false;
            }
            // Channels run onCast and spend mana in advanceChannel; one-shot
            // spells cast, pay and complete right here.
            magic.initiateCast(spell, lvl, castFor, CastSource.NONE, "spellbook");
            // onServerPreCast runs for both kinds, before the channel opens or before onCast
            // fires.
            spell.onServerPreCast(level, lvl, player, magic);
            if (channeled) {
                CHANNELS.put(player.getUUID(),
                        new Channel(player, level, spell, lvl, aim, palette, echo, magic, cost));
            } else {
                // One-shot order is onCast, then payment, then the completion hook with cancelled
                // false, so mana is spent only after onCast returns.
                spell.onCast(level, lvl, player, CastSource.NONE, magic);
                spendMana(player, spellbookMagic, cost);
                complete(spell, level, lvl, player, magic, false);
            }
            return true;
        });
        // A declined or thrown cast leaves no double behind, whether or not it had already been
        // added to the level.
        if (!started) {
            echo.discard();
        }
        return started;
    }

    /**
     * One tick of a running echo channel: the double follows the player and the
     * spell re-aims every tick. Returns false when the channel has ended
     * (finished, invalid, or the book changed).
     */
    private static boolean advanceChannel(Channel channel) {
        ServerPlayer player = channel.player();
        ItemStack book = book(player);
        // The channel ends as cancelled if the player changed level or cannot echo, the book is
        // gone, the era no longer matches the palette (gold needs Past, blue needs Future), or the
        // double was removed.
        if (player.level() != channel.level() || !canEcho(player)
                || !(book.getItem() instanceof EpochSpellbookItem item)
                || item.era() == EpochSpellbookItem.Era.PAST != (channel.palette() == EpochPalette.GOLD)
                || channel.echo().isRemoved()
                // The real player began a cast since the echo did — never run an
                // echo channel over concurrent manual input.
                || MagicData.getPlayerMagicData(player).isCasting()) {
            finishChannel(channel, true);
            return false;
        }
        MagicData magic = channel.magic();
        MagicData spellbookMagic = MagicData.getPlayerMagicData(player);
        AbstractSpell spell = channel.spell();
        // Every 10th remaining tick re-fires onCast and spends the cost; running
        // out of mana ends the channel.
        int remaining = magic.getCastDurationRemaining();
        // The offset is recomputed each tick, so the double keeps to its side as the player moves.
        Vec3 pose = echoOffset(player, channel.palette());
        Vec3 spawn = player.position().add(pose);
        boolean ok = aimed(player, spell, channel.aim(), channel.palette(), pose, () -> {
            channel.echo().setPos(spawn);
            // Track the player's rotation every tick.
            channel.echo().setAnchorRotation(player.getYRot(), player.getXRot());
            // Pulses fire whenever the remaining count is a multiple of 10, including the final 0,
            // and each pulse checks and charges the per-pulse cost.
            if (remaining % 10 == 0) {
                // Returning false fails the tick, which finishes the channel as cancelled.
                if (spellbookMagic.getMana() < channel.cost()) {
                    return false;
                }
                spell.onCast(channel.level(), channel.rank(), player, CastSource.NONE, magic);
                spendMana(player, spellbookMagic, channel.cost());
            }
            if (remaining > 0) {
                // Counting down the cast duration is what ends the channel.
                magic.handleCastDuration();
                spell.onServerCastTick(channel.level(), channel.rank(), player, magic);
            }
            return true;
        });
        // Continue only while the tick succeeded and time remains; a remaining count of 0 means
        // the last pulse has just run.
        if (ok && remaining > 0) {
            return true;
        }
        // Cast time reached zero (or the tick failed): run the spell's real
        // completion hook, then let the echo finish.
        finishChannel(channel, !ok);
        return false;
    }

    /**
     * Used both for normal ends (cancelled false) and for aborts such as logout, era change or a
     * failed tick (cancelled true).
     */
    private static void finishChannel(Channel channel, boolean cancelled) {
        // The double's current offset is reused so the completion hook aims from where it stands;
        // across levels no offset is applied.
        Vec3 pose = channel.player().level() == channel.level()
                ? channel.echo().position().subtract(channel.player().position()) : Vec3.ZERO;
        // Completion runs inside aimed, so anything it spawns is tinted and aimed like the channel
        // itself.
        aimed(channel.player(), channel.spell(), channel.aim(), channel.palette(), pose, () -> {
            complete(channel.spell(), channel.level(), channel.rank(), channel.player(), channel.magic(), cancelled);
            return true;
        });
        // Only the channel's own MagicData is reset; the player's casting state is left untouched.
        channel.magic().resetCastingState();
        // A cancelled echo vanishes at once, while a finished one is handed to finishBookCast.
        if (cancelled) {
            channel.echo().discard();
        } else {
            channel.echo().finishBookCast();
        }
    }

    private static void spendMana(ServerPlayer player, MagicData magic, float cost) {
        // Zero or negative costs neither change mana nor send a sync packet.
        if (cost <= 0) {
            return;
        }
        // Mana is floored at 0, and the new value is synced when the player has a connection.
        magic.setMana(Math.max(0, magic.getMana() - cost));
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player, new SyncManaPacket(magic));
        }
    }

    /** Run a spell's own completion hook, shielded so a failing spell is only
     *  reported, never rethrown. */
    private static void complete(AbstractSpell spell, ServerLevel level, int rank, ServerPlayer player,
            MagicData magic, boolean cancelled) {
        try {
            spell.onServerCastComplete(level, rank, player, magic, cancelled);
        } catch (RuntimeException e) {
            reportFailure(spell, e);
        }
    }

    /** Where the echo shows up relative to the player: opposite an active
     *  double (else left for gold, right for blue), with fallbacks so it never
     *  spawns inside a wall. */
    private static Vec3 echoOffset(ServerPlayer player, EpochPalette palette) {
        ChronoDoubleEntity clone = ChronoDoubleManager.active(player);
        // Without an active double, gold goes left and blue right; with one, the echo takes the
        // side opposite it.
        boolean leftSide = clone == null ? palette == EpochPalette.GOLD : !clone.isLeftSide();
        Vec3 offset = ChronoDoubleGeometry
                .sideOffset(player, player.getYRot(), leftSide, 0);
        // Example: without a double, if the gold left offset hits a wall the mirrored right offset
        // is tried. If that is blocked too, the echo stands on the player with a zero offset.
        if (player.level().noBlockCollision(player, player.getBoundingBox().move(offset))) {
            return offset;
        }
        // With an active double the other side is already taken, so the fallback stays on the same
        // side at 65% of the distance instead of mirroring.
        offset = clone == null ? offset.reverse() : offset.scale(0.65);
        return player.level().noBlockCollision(player, player.getBoundingBox().move(offset))
                ? offset : Vec3.ZERO;
    }

    /** Runs a spell action inside the palette's spell scope with the player
     *  turned toward the aim (in grid-gravity local space when active), then
     *  restores the player's rotation. */
    private static boolean aimed(ServerPlayer player, AbstractSpell spell, Vec3 world, EpochPalette palette,
            Vec3 offset, BooleanSupplier cast) {
        // The player's rotation is saved so it can be restored whatever the cast does.
        float yRot = player.getYRot();
        float xRot = player.getXRot();
        float yHead = player.getYHeadRot();
        // Aim from the echo's position: always for gold, for blue only when the
        // aim is a target offset rather than a unit look direction.
        if ((palette == EpochPalette.GOLD || world.lengthSqr() > 1.001) && world.subtract(offset).lengthSqr() > 1e-6) {
            // The aim becomes the vector from the echo's spot to the target. A blue unit look
            // direction is kept as it is, and a near-zero result is not used.
            world = world.subtract(offset);
        }
        // Under grid gravity the aim is rotated by the inverse orientation into the player's local
        // frame before the angles are taken.
        Vec3 local = GridGravity.active(player)
                ? GridGravity.rotate(GridGravity.orientation(player, 0).invert(), world) : world;
        // Yaw comes from the horizontal components: local (0,0,1) gives 0 degrees and (-1,0,0)
        // gives 90.
        float aim = (float) Math.toDegrees(Math.atan2(-local.x, local.z));
        try {
            player.setYRot(aim);
            player.setYHeadRot(aim);
            // Pitch comes from height over horizontal distance: (0,1,1) gives -45 degrees, looking
            // up.
            player.setXRot((float) Math.toDegrees(Math.atan2(-local.y, local.horizontalDistance())));
            // The scope receives the palette and offset, and the supplier's boolean becomes the
            // result.
            return EpochSpellScope.cast(palette, player, offset, cast::getAsBoolean);
        } catch (RuntimeException e) {
            // A failing spell must not break echo casting — warn once per spell.
            reportFailure(spell, e);
            return false;
        } finally {
            // Restored in finally, so an exception or early return never leaves the player facing
            // the aim.
            player.setYRot(yRot);
            player.setXRot(xRot);
            player.setYHeadRot(yHead);
        }
    }

    /** Warn once per spell that failed (see {@link #FAILED_SPELLS}). */
    private static void reportFailure(AbstractSpell spell, RuntimeException e) {
        // Set.add returns false for an id already present, so only each spell's first failure is
        // logged.
        if (FAILED_SPELLS.add(spell.getSpellId())) {
            VelneliaMod.LOGGER.warn("Spellbook echo failed for {}", spell.getSpellId(), e);
        }
    }

    // --- spell effects -----------------------------------------------------

    /** A spell spawned a brand-new entity — mark its colors. Excluded: living
     *  things (a summoned skeleton is a minion, not an effect), the book's own
     *  doubles, item drops and experience orbs. */
    private static void joined(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Non-null only while an echo cast runs inside EpochSpellScope, so ordinary spawns are
        // ignored.
        EpochPalette palette = EpochSpellScope.palette();
        if (palette == null || event.getLevel().isClientSide()
                || entity instanceof LivingEntity
                || entity instanceof ChronoDoubleEntity
                || entity instanceof ItemEntity
                || entity instanceof ExperienceOrb) {
            return;
        }
        // The tag stays on the entity, so players who start tracking it later can still be sent
        // its colour by tracking.
        palette.mark(entity);
        // The palette is broadcast on the next server tick.
        NEW_EFFECTS.add(entity);
    }

    /** Push the color the moment a player starts tracking a marked entity. */
    private static void tracking(PlayerEvent.StartTracking event) {
        // The colour goes only to the player who began tracking, so clients that arrive later
        // still see the tint.
        EpochPalette palette = EpochPalette.marked(event.getTarget());
        if (palette != null && event.getEntity() instanceof ServerPlayer player && player.connection != null
                && player.connection.hasChannel(PhaseStepPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new PhaseStepPayload(event.getTarget().getId(), marker(palette),
                    0, List.of()));
        }
    }

    /**
     * The broadcast and the per-player resend both use this mapping, so they always send the same
     * value for a palette.
     */
    private static int marker(EpochPalette palette) {
        return palette == EpochPalette.GOLD ? 10 : 11;
    }

    private static void sendPalette(Entity entity) {
        EpochPalette palette = EpochPalette.marked(entity);
        if (palette != null) {
            // Untagged entities send nothing.
            ChronoNetwork.broadcastPhaseStep(entity, marker(palette), 0, List.of());
        }
    }

    /**
     * Filled by joined during echo casts and drained at the end of tick.
     */
    private static final List<Entity> NEW_EFFECTS = new ArrayList<>();
}
