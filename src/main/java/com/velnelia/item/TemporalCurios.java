/*
 * Drives three curios from game events around a per-player Motion record that the server tick
 * updates and the damage handler reads. The eternal pendant turns whole seconds of stillness into
 * damage reduction and whole seconds of movement into extra damage taken, shown through a synced
 * tint. Any click, attack or cast resets stillness, and the pendant also cancels knockback. The
 * ring grows a speed modifier while walking and adds stride-scaled melee damage, and the charm may
 * mark struck mobs as inverted. register wires the attachments to the mod bus and every listener
 * to the game bus.
 */
package com.velnelia.item;

import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.temporal.ChronalRates;
import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.tesseract.GridGravity;
import com.mojang.serialization.Codec;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Server-side effects of the eternal pendant, perpetual motion ring and non-Euclidean charm. */
public final class TemporalCurios {
    /**
     * Tick cap: 80 ticks is at most 4 whole seconds, so the pendant effect stays within -4 to 4.
     */
    private static final int PENDANT_CAP = 80;
    /**
     * 320 ticks is 16 whole seconds, capping the ring bonus at 16 * 0.25 = 4.0.
     */
    private static final int RING_CAP = 320;
    private static final ResourceLocation RING_SPEED =
            ResourceLocation.fromNamespaceAndPath("velnelia", "perpetual_motion");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "velnelia");
    /**
     * Defaults to 0 and is synced as a varint but has no serializer, so it is not saved and
     * restarts at 0.
     */
    private static final Supplier<AttachmentType<Integer>> TINT = ATTACHMENTS.register(
            "pendant_tint", () -> AttachmentType.builder(() -> 0)
                    .sync(ByteBufCodecs.VAR_INT).build());
    /**
     * Both saved and synced, so an inverted mob stays inverted across reloads.
     */
    private static final Supplier<AttachmentType<Boolean>> INVERTED = ATTACHMENTS.register(
            "charm_inverted", () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL).sync(ByteBufCodecs.BOOL).build());
    /**
     * Weak keys drop a record once its player object is unreachable. Records are also removed when
     * neither curio is active.
     */
    private static final Map<ServerPlayer, Motion> MOTION = new WeakHashMap<>();

    private TemporalCurios() {}

    public static void register(IEventBus modBus, IEventBus events) {
        ATTACHMENTS.register(modBus);
        events.addListener(TemporalCurios::tick);
        events.addListener(EventPriority.LOW, TemporalCurios::damage);
        events.addListener(EventPriority.HIGHEST, TemporalCurios::keepStill);
        events.addListener((AttackEntityEvent event) -> action(event.getEntity()));
        events.addListener(EventPriority.HIGH, PlayerInteractEvent.LeftClickBlock.class,
                event -> action(event.getEntity()));
        events.addListener(EventPriority.HIGH, PlayerInteractEvent.RightClickBlock.class,
                event -> action(event.getEntity()));
        events.addListener(EventPriority.HIGH, PlayerInteractEvent.RightClickItem.class,
                event -> action(event.getEntity()));
        events.addListener(EventPriority.HIGH, PlayerInteractEvent.EntityInteract.class,
                event -> action(event.getEntity()));
        events.addListener((SpellPreCastEvent event) -> {
            // Casts whose source is NONE do not count as actions.
            if (event.getCastSource() != CastSource.NONE) action(event.getEntity());
        });
        WeightOfTime.register(events);
        GridGravity.registerCharm(events);
    }

    /**
     * An action zeroes stillness, and busy = 4 keeps the next four ticks counted as busy. The tint
     * is cleared only when positive, so a movement penalty stays in place.
     */
    private static void action(Player player) {
        if (player instanceof ServerPlayer server && ChronoItemRegistry.ETERNAL_PENDANT.get().isEquippedBy(player)) {
            Motion motion = MOTION.computeIfAbsent(server, Motion::new);
            motion.still = 0;
            motion.busy = 4;
            if (pendantTint(player) > 0) player.setData(TINT, 0);
        }
    }

    private static void keepStill(LivingKnockBackEvent event) {
        // Checks Player rather than ServerPlayer, so knockback is cancelled on both sides, at
        // highest priority.
        if (event.getEntity() instanceof Player player
                && ChronoItemRegistry.ETERNAL_PENDANT.get().isEquippedBy(player)) event.setCanceled(true);
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Dead or spectating players count as wearing nothing, which clears their state below.
        boolean active = player.isAlive() && !player.isSpectator();
        boolean pendant = active && ChronoItemRegistry.ETERNAL_PENDANT.get().isEquippedBy(player);
        boolean ring = active && ChronoItemRegistry.PERPETUAL_MOTION.get().isEquippedBy(player);
        if (!pendant && !ring) {
            // Cleanup runs only when a record existed, so the tint and modifier are reset once
            // rather than every tick.
            if (MOTION.remove(player) != null) {
                if (pendantTint(player) != 0) player.setData(TINT, 0);
                ringSpeed(player, 0);
            }
            return;
        }
        Motion motion = MOTION.computeIfAbsent(player, Motion::new);
        // A dimension change starts a fresh record, so the jump between levels is not counted as
        // movement.
        if (motion.level != player.level()) { motion = new Motion(player); MOTION.put(player, motion); }
        Vec3 delta = player.position().subtract(motion.position);
        motion.position = player.position();
        // The stride is measured along the walking surface: normal to gravity,
        // not the level's xz plane
        Direction down = GridGravity.active(player) ? GridGravity.down(player) : Direction.DOWN;
        Vec3 normal = Vec3.atLowerCornerOf(down.getNormal());
        // Example: with down (0,-1,0) and delta (0.3,-0.4,0), the dot is 0.4. Removing (0,-0.4,0)
        // leaves (0.3,0,0), so stride is 0.3 while speed is 0.5.
        double speed = delta.length();
        double stride = delta.subtract(normal.scale(delta.dot(normal))).length();
        // Riding always counts as moving. Below, the stored stride decays by a quarter per tick,
        // so 0.4 becomes 0.3 and then 0.225 after stopping.
        boolean moved = speed > 0.018 || player.isPassenger();
        // a stride of more than 5 blocks in one tick resets instead of counting
        motion.stride = stride > 5.0 ? 0 : Math.max(stride, motion.stride * 0.75);
        // busy is read before the decrement, so busy = 4 covers four ticks.
        boolean busy = motion.busy > 0 || playerBusy(player);
        if (motion.busy > 0) motion.busy--;
        // the tint is whole seconds of stillness minus whole seconds of movement
        motion.still = pendant && !moved && !busy ? Math.min(PENDANT_CAP, motion.still + 1) : 0;
        // Stillness and movement are never both nonzero, since one requires moved and the other
        // requires its absence. Jumps over 5 blocks reset movement.
        motion.moving = pendant && moved && speed <= 5.0 ? Math.min(PENDANT_CAP, motion.moving + 1) : 0;
        // Example: 45 still ticks give 45 / 20 = 2; 30 moving ticks give -1.
        int effect = motion.still / 20 - motion.moving / 20;
        // Written only on change, so the synced attachment is not rewritten every tick.
        if (pendantTint(player) != effect) player.setData(TINT, effect);
        // The ring builds up while walking (not riding or flying) and holds
        // its value while BlueShift is active
        if (!ring) {
            motion.ring = 0;
        } else if (!BlueShift.active(player)) {
            // Strides of 0.025 or less count as standing, and strides over 5 count as teleports.
            // Either breaks the streak back to 0.
            boolean walking = !player.isPassenger() && !player.getAbilities().flying
                    && stride > 0.025 && stride <= 5.0;
            motion.ring = walking ? Math.min(RING_CAP, motion.ring + 1) : 0;
        }
        // Integer division keeps whole seconds: 59 ticks give 2 * 0.25 = 0.5.
        ringSpeed(player, motion.ring / 20 * 0.25);
    }

    /**
     * Whole seconds of walking become a multiplied speed bonus. A zero bonus
     * is represented by the modifier's absence; the attribute is only touched
     * when the amount changes.
     */
    private static void ringSpeed(Player player, double strength) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) return;
        AttributeModifier old = movement.getModifier(RING_SPEED);
        // Amounts are multiples of 0.25 computed the same way each tick, so exact equality matches
        // reliably.
        if (old != null && old.amount() == strength) return;
        if (old != null) movement.removeModifier(RING_SPEED);
        // ADD_MULTIPLIED_TOTAL scales final speed by 1 + strength, so 0.5 is 50% faster. Transient
        // modifiers are not saved.
        if (strength > 0) movement.addTransientModifier(new AttributeModifier(
                RING_SPEED, strength, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** The ring's current speed bonus, or 0 without one. */
    public static double momentum(Player player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeModifier mod = movement == null ? null : movement.getModifier(RING_SPEED);
        return mod == null ? 0.0 : mod.amount();
    }

    public static float impact(Player player, double speed) {
        // Example: momentum 1.0 at stride 0.325 gives 7.5 * 1.0 * 0.5 = 3.75. Strides of 0.65 or
        // more count fully, so the most is 7.5 * 4 = 30.
        return (float) (7.5 * momentum(player) * Math.min(1.0, speed / 0.65));
    }

    public static int pendantTint(Player player) {
        // Reads without creating the attachment; 0 when it was never set.
        Integer value = player.getExistingDataOrNull(TINT);
        return value == null ? 0 : value;
    }

    public static boolean inverted(Entity entity) {
        return Boolean.TRUE.equals(entity.getExistingDataOrNull(INVERTED));
    }

    private static boolean playerBusy(ServerPlayer player) {
        return player.swinging || player.isUsingItem()
                || MagicData.getPlayerMagicData(player).isCasting();
    }

    private static void damage(LivingIncomingDamageEvent event) {
        // Damage that bypasses invulnerability ignores the pendant.
        if (event.getEntity() instanceof ServerPlayer player
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && ChronoItemRegistry.ETERNAL_PENDANT.get().isEquippedBy(player)) {
            Motion motion = MOTION.get(player);
            // A record from another level is stale and is ignored.
            if (motion != null && motion.level == player.level()) {
                // Movement is checked first: each whole second adds 25%, so 3 seconds multiplies
                // damage by 1.75.
                int effect = motion.moving / 20;
                if (effect == 0
                        && motion.position.distanceToSqr(player.position()) <= 0.018 * 0.018) {
                    // barely moved since the last tick: apply the stillness reduction
                    effect = playerBusy(player) ? 0 : -(motion.still / 20);
                }
                // At 4 still seconds the factor would be 1 - 1 = 0, so the hit is cancelled
                // outright. The return also skips the attacker bonuses below.
                if (effect == -4) {
                    event.setCanceled(true);
                    return;
                }
                // Example: effect -2 gives a factor of 0.5, halving the damage.
                event.setAmount(event.getAmount() * (1f + 0.25f * effect));
            }
        }
        DamageSource source = event.getSource();
        // Applies to any target, pendant wearer or not, whenever the direct attacker is a server
        // player.
        if (source.is(DamageTypes.PLAYER_ATTACK)
                && source.getDirectEntity() instanceof ServerPlayer attacker) {
            Motion motion = MOTION.get(attacker);
            if (motion != null && ChronoItemRegistry.PERPETUAL_MOTION.get().isEquippedBy(attacker)) {
                // Uses the decayed stride, so a hit right after running still gets most of the
                // bonus.
                event.setAmount(event.getAmount() + impact(attacker, motion.stride));
            }
            // Bosses and already inverted mobs are skipped. Otherwise each qualifying hit has a
            // 20% chance to set the saved flag.
            if (event.getEntity() instanceof Mob mob
                    && !ChronalRates.boss(mob)
                    && !inverted(mob)
                    && ChronoItemRegistry.NON_EUCLIDEAN_CHARM.get().isEquippedBy(attacker)
                    && attacker.getRandom().nextFloat() < 0.20f) {
                mob.setData(INVERTED, true);
            }
        }
    }

    /**
     * Counters are in ticks. level pins the record to one dimension, and position holds the
     * previous tick's position.
     */
    private static final class Motion {
        private final Level level;
        private Vec3 position;
        private int still;
        private int moving;
        private int ring;
        private int busy;
        private double stride;

        private Motion(Player player) {
            this.level = player.level();
            this.position = player.position();
        }
    }
}
