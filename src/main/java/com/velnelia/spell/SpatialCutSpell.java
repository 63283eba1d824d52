/*
 * Defines a sword-only, single-level spell that opens a `SpatialCutEntity` for a server player
 * holding the Watcher rapier. When the opening succeeds, the rapier item is put on a 200-tick
 * cooldown. `register` must be called on the event bus, because the sword-only gate, the forced
 * cooldown and the damage halving all live in its listeners. Both the pre-cast check and `onCast`
 * test the rapier, its item cooldown and the anchor, since any of them can change in between.
 */
package com.velnelia.spell;

import com.velnelia.entity.SpatialCutEntity;
import com.velnelia.item.WatcherRapierItem;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSchools;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class SpatialCutSpell extends AbstractSpell {
    /**
     * 200 ticks is 10 seconds, matching `setCooldownSeconds(10)`. The value is used both as the
     * spell's cooldown and as the rapier's item cooldown.
     */
    public static final int COOLDOWN = 200;
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("velnelia", "spatial_cut");

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(10)
            .setAllowCrafting(false)
            .build();

    public SpatialCutSpell() {
        // Casting costs no mana; the shared cooldown is the only limit.
        this.baseManaCost = 0;
        this.manaCostPerLevel = 0;
        this.castTime = 0;
    }

    public static void register(IEventBus events) {
        // The spell may only be cast through the sword.
        events.addListener(EventPriority.HIGH, SpellPreCastEvent.class, event -> {
            // Compares the string form of `ID` with the event's spell id, so every other spell
            // passes through untouched.
            if (ID.toString().equals(event.getSpellId()) && event.getCastSource() != CastSource.SWORD) {
                event.setCanceled(true);
            }
        });
        // At `LOWEST` priority this listener runs after the others, so any cooldown they set is
        // replaced with `COOLDOWN`.
        events.addListener(EventPriority.LOWEST, SpellCooldownAddedEvent.Pre.class, event -> {
            if (event.getSpell() instanceof SpatialCutSpell) {
                event.setEffectiveCooldown(COOLDOWN);
            }
        });
        // Spell damage dealt while holding the rapier is halved.
        events.addListener(EventPriority.HIGH, LivingIncomingDamageEvent.class, event -> {
            // This applies to any spell damage, not only this spell, whenever the attacking entity
            // holds the rapier at the moment of the hit: 10 becomes 5. It runs at `HIGH` priority,
            // before default-priority listeners see the amount.
            if (event.getSource() instanceof SpellDamageSource) {
                Entity sourceEntity = event.getSource().getEntity();
                if (sourceEntity instanceof LivingEntity owner && WatcherRapierItem.isHeldBy(owner)) {
                    event.setAmount(event.getAmount() * 0.5F);
                }
            }
        });
    }

    @Override
    public ResourceLocation getSpellResource() {
        return ID;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return config;
    }

    @Override
    public CastType getCastType() {
        return CastType.INSTANT;
    }

    @Override
    public boolean allowCrafting() {
        return false;
    }

    @Override
    public boolean allowLooting() {
        return false;
    }

    @Override
    public boolean canBeCraftedBy(Player player) {
        return false;
    }

    @Override
    public int getSpellCooldown() {
        return COOLDOWN;
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData playerMagicData) {
        // Only server players qualify. A null anchor means there is nothing to cut to, so the cast
        // is refused.
        return caster instanceof ServerPlayer player
                && WatcherRapierItem.isHeldBy(player)
                && !player.getCooldowns().isOnCooldown(ChronoItemRegistry.WATCHER_RAPIER.get())
                && SpatialCutEntity.anchor(player) != null;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(Component.translatable("spell.velnelia.spatial_cut.info", 5));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Every pre-cast condition is checked again, plus the sword source. The rapier cooldown is
        // applied only when `SpatialCutEntity.open` reports success, so a failed opening costs no
        // item cooldown.
        if (level instanceof ServerLevel && caster instanceof ServerPlayer player
                && castSource == CastSource.SWORD
                && WatcherRapierItem.isHeldBy(player)
                && !player.getCooldowns().isOnCooldown(ChronoItemRegistry.WATCHER_RAPIER.get())
                && SpatialCutEntity.open(player)) {
            // While this item cooldown runs, both checks above fail, which blocks recasting.
            player.getCooldowns().addCooldown(ChronoItemRegistry.WATCHER_RAPIER.get(), COOLDOWN);
        }
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
