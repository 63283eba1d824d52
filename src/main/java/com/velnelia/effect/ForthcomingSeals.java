/*
 * Applies oracle seal penalties to survival players standing inside a Tachyon arena whose living
 * boss holds a seal bitmask. Every listener first resolves the player's boss through active(). It
 * then either reports the matching action to that boss with oracleRecord, applies the sealed
 * penalty, or both. Attribute penalties are reconciled on every player tick, so they disappear
 * once the mask reads zero. The damage listener also clamps damage dealt to the Tachyon boss
 * against its vulnerability and health floor.
 */
package com.velnelia.effect;

import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.ForthcomingArena;
import com.velnelia.tesseract.GridBossArenas;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Oracle seal rules for players fighting in the Tachyon arena. */
public final class ForthcomingSeals {
    /**
     * Persistent-data flag key; removeLegacyBlindness only acts while it is set and then deletes
     * it.
     */
    private static final String ORACLE_BLINDNESS = "velnelia.oracle_blindness";
    /**
     * Levitation length in ticks, so 40 ticks is two seconds at the normal twenty ticks per
     * second.
     */
    public static final int LEVITATION_TICKS = 40;

    /**
     * Each seal's mask bit comes from its ordinal, so the declaration order fixes the bit layout.
     * For example, SHIELD at ordinal 4 maps to bit 16, and reordering the constants would change
     * which bits mean what.
     */
    public enum Seal {
        MANA(true, "conduit_power"),
        HEAL(false, "regeneration"),
        MELEE(false, "mining_fatigue"),
        PROJECTILE(true, "weakness"),
        SHIELD(true, "absorption"),
        ARMOR(false, "resistance"),
        MOVE(false, "slowness"),
        POTION(true, "luck"),
        LEVITATION(false, "levitation");

        private final boolean requiresUse;
        private final ResourceLocation icon;

        /**
         * The icon points at a vanilla mob effect texture, so "weakness" becomes
         * textures/mob_effect/weakness.png in the default namespace.
         */
        Seal(boolean requiresUse, String icon) {
            this.requiresUse = requiresUse;
            this.icon = ResourceLocation.withDefaultNamespace("textures/mob_effect/" + icon + ".png");
        }

        /**
         * LEVITATION, the ninth constant, yields 1 << 8 = 256, and all nine bits fit in an int.
         */
        public int bit() {
            return 1 << ordinal();
        }

        public boolean requiresUse() {
            return requiresUse;
        }

        public ResourceLocation icon() {
            return icon;
        }

        /**
         * MANA yields grid_boss.velnelia.oracle.seal.mana, which title() wraps as a
         * translatable component.
         */
        public String key() {
            return "grid_boss.velnelia.oracle.seal." + name().toLowerCase(Locale.ROOT);
        }

        public Component title() {
            return Component.translatable(key());
        }
    }

    private ForthcomingSeals() {
    }

    /**
     * Damage runs at LOWEST priority, so it sees the new damage after default-priority listeners
     * have changed it. The other listeners take their event type from the method parameter.
     */
    public static void register(IEventBus bus) {
        bus.addListener(ForthcomingSeals::tick);
        bus.addListener(ForthcomingSeals::heal);
        bus.addListener(ForthcomingSeals::shield);
        bus.addListener(ForthcomingSeals::shieldUse);
        bus.addListener(EventPriority.LOWEST, LivingDamageEvent.Pre.class, ForthcomingSeals::damage);
        bus.addListener(ForthcomingSeals::cast);
        bus.addListener(ForthcomingSeals::onPlayerDamage);
    }

    /**
     * Returns null for dead, spectator or creative players, for a level not isolated as TACHYON,
     * or when the player is outside the arena. Otherwise it returns the first boss in the bounds
     * that is living, not a mirage, on the Tachyon arena and centred on this arena's centre.
     */
    public static GridBoss active(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || player.isCreative()
                || GridBossArenas.isolated(player.level()) != GridBossArenas.Arena.TACHYON) return null;
        ForthcomingArena arena = ForthcomingArena.at(player.blockPosition());
        if (!arena.contains(player.position())) {
            return null;
        }
        return player.serverLevel().getEntitiesOfClass(GridBoss.class, arena.bounds(), boss -> boss.arena() == GridBossArenas.Arena.TACHYON
                        && !boss.oracleMirage() && boss.isAlive() && boss.roomCenter().equals(arena.center()))
                .stream().findFirst().orElse(null);
    }

    /**
     * With no active boss the mask is 0, so every seal reads as off and tick strips any leftover
     * modifiers.
     */
    private static int mask(ServerPlayer player) {
        GridBoss boss = active(player);
        return boss == null ? 0 : boss.oracleSeals();
    }

    private static boolean has(int mask, Seal seal) {
        return (mask & seal.bit()) != 0;
    }

    /**
     * Forcing stopUsingItem every tick means a sealed player cannot keep a shield raised, even one
     * raised before the seal appeared.
     */
    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int mask = mask(player);
        apply(player, AttributeRegistry.MANA_REGEN, Seal.MANA, mask);
        apply(player, Attributes.ATTACK_SPEED, Seal.MELEE, mask);
        apply(player, Attributes.ARMOR, Seal.ARMOR, mask);
        apply(player, Attributes.MOVEMENT_SPEED, Seal.MOVE, mask);
        removeLegacyBlindness(player);

        if (has(mask, Seal.SHIELD) && player.isUsingItem()
                && player.getUseItem().canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
            player.stopUsingItem();
        }
    }

    /**
     * Each seal gets a fixed modifier id such as velnelia:oracle_move, and it is only added
     * when absent and only removed when present, so repeated ticks are harmless. Under
     * ADD_MULTIPLIED_TOTAL, -0.5 halves the final value, and -0.3 turns a movement speed of 0.1
     * into 0.07. Transient modifiers are not saved with the player.
     */
    private static void apply(ServerPlayer player, Holder<Attribute> attribute,
                              Seal seal, int mask) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("velnelia",
                "oracle_" + seal.name().toLowerCase(Locale.ROOT));
        if (has(mask, seal)) {
            if (!instance.hasModifier(id)) {
                instance.addTransientModifier(new AttributeModifier(id,
                        seal == Seal.MOVE ? -0.3 : -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else if (instance.hasModifier(id)) {
            instance.removeModifier(id);
        }
    }

    /**
     * Sealed healing is halved, so a heal of 4 becomes 2.
     */
    private static void heal(LivingHealEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && has(mask(player), Seal.HEAL)) {
            event.setAmount(event.getAmount() * 0.5f);
        }
    }

    /**
     * Only original blocks count, and the block is recorded before the seal check, so use is
     * reported whether or not the seal is active.
     */
    private static void shield(LivingShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getOriginalBlock()) return;
        GridBoss boss = active(player);
        if (boss == null) return;
        boss.oracleRecord(Seal.SHIELD);
        if (has(boss.oracleSeals(), Seal.SHIELD)) event.setBlocked(false);
    }

    /**
     * Cancelling the right-click keeps a shield-capable item from being raised at all while
     * sealed.
     */
    private static void shieldUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getItemStack().canPerformAction(ItemAbilities.SHIELD_BLOCK)
                && has(mask(player), Seal.SHIELD)) {
            event.setCanceled(true);
        }
    }

    /**
     * Removes blindness only when it matches a narrow profile: amplifier 0, finite duration of at
     * most 100 ticks, not visible and no icon. The flag is cleared either way, so the check runs
     * once per flag.
     */
    private static void removeLegacyBlindness(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(ORACLE_BLINDNESS)) return;

        MobEffectInstance effect = player.getEffect(MobEffects.BLINDNESS);
        if (effect != null && effect.getAmplifier() == 0 && !effect.isInfiniteDuration()
                && effect.getDuration() <= 100 && !effect.isVisible() && !effect.showIcon()) {
            player.removeEffect(MobEffects.BLINDNESS);
        }
        data.remove(ORACLE_BLINDNESS);
    }

    /**
     * Post fires after damage is settled, so blocked or zeroed hits never trigger levitation.
     */
    private static void onPlayerDamage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() > 0f && event.getEntity() instanceof ServerPlayer player && has(mask(player), Seal.LEVITATION)) {
            // Each hit that deals damage re-applies a short, fixed levitation.
            player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, LEVITATION_TICKS));
        }
    }

    /**
     * Any spell cast near an active boss counts as mana use; nothing is cancelled here.
     */
    private static void cast(SpellOnCastEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        GridBoss boss = active(player);
        if (boss != null) boss.oracleRecord(Seal.MANA);
    }

    /**
     * The first half attributes projectile damage to a player, records it, and halves it when
     * sealed. The second half guards the Tachyon boss: a non-vulnerable boss takes 0, and
     * otherwise damage stops at the health floor. Halving happens before the cap.
     */
    private static void damage(LivingDamageEvent.Pre event) {
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();
        Entity owner = source.getEntity();
        // Attributes a projectile hit to its owner when the source does not already name a player.
        if (!(owner instanceof ServerPlayer) && direct instanceof Projectile projectile) {
            owner = projectile.getOwner();
        }
        if (owner instanceof ServerPlayer player && (direct instanceof Projectile || source.is(DamageTypeTags.IS_PROJECTILE))) {
            GridBoss boss = active(player);
            if (boss != null) {
                boss.oracleRecord(Seal.PROJECTILE);
                if (has(boss.oracleSeals(), Seal.PROJECTILE)) {
                    event.setNewDamage(event.getNewDamage() * 0.5f);
                }
            }
        }

        // Damage that bypasses invulnerability skips both the vulnerability check and the floor
        // cap.
        if (!(event.getEntity() instanceof GridBoss boss) || boss.arena() != GridBossArenas.Arena.TACHYON
                || boss.oracleMirage() || !GridBossArenas.hosts(boss)
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (!boss.vulnerable()) {
            event.setNewDamage(0f);
            return;
        }
        float floor = boss.oracleHealthFloor();
        // With health 50 and floor 40, a hit of 15 becomes min(15, 10) = 10. A boss already at or
        // below the floor takes 0.
        event.setNewDamage(Math.min(event.getNewDamage(), Math.max(0f, boss.getHealth() - floor)));
    }

    /**
     * Harmful, infinite or non-player effects pass through untouched. Otherwise use is recorded,
     * and while sealed a copy with half the duration is returned, floored at one tick so 1 stays 1
     * and 3 becomes 1. The copy keeps the amplifier, ambient, visible and icon flags.
     */
    public static MobEffectInstance potion(LivingEntity entity, MobEffectInstance instance) {
        if (!(entity instanceof ServerPlayer player) || !instance.getEffect().value().isBeneficial()
                || instance.isInfiniteDuration()) return instance;
        GridBoss boss = active(player);
        if (boss == null) return instance;
        boss.oracleRecord(Seal.POTION);
        if (!has(boss.oracleSeals(), Seal.POTION)) return instance;
        return new MobEffectInstance(instance.getEffect(), Math.max(1, instance.getDuration() / 2),
                instance.getAmplifier(), instance.isAmbient(), instance.isVisible(), instance.showIcon());
    }
}
