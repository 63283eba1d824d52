/*
 * Stand-in for Iron's Spells's MagicManager, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

/** The per-player tick of the magic system: mana regeneration, cooldowns and timed casts. */
public class MagicManager {
    /** The spell's cooldown scaled by the player's cooldown reduction (1.0 keeps it, 2.0 removes it). */
    public static int getEffectiveSpellCooldown(AbstractSpell spell, Player player, CastSource castSource) {
        AttributeInstance reduction = player.getAttribute(AttributeRegistry.COOLDOWN_REDUCTION);
        double value = reduction == null ? 1.0 : reduction.getValue();
        return (int) Math.round(spell.getSpellCooldown() * Math.max(0.0, 2.0 - value));
    }

    /** Posts SpellCooldownAddedEvent.Pre/Post and starts the cooldown unless cancelled. */
    public static void addCooldown(ServerPlayer player, AbstractSpell spell, CastSource castSource) {
        if (!castSource.respectsCooldown()) return;
        var pre = NeoForge.EVENT_BUS.post(new SpellCooldownAddedEvent.Pre(spell, player, getEffectiveSpellCooldown(spell, player, castSource), castSource));
        if (pre.isCanceled()) return;
        MagicData.getPlayerMagicData(player).addCooldown(spell, pre.getEffectiveCooldown());
        NeoForge.EVENT_BUS.post(new SpellCooldownAddedEvent.Post(spell, player, pre.getEffectiveCooldown(), castSource));
    }

    /** Every 10 ticks mana regains 1% of max mana times MANA_REGEN; a timed cast advances one tick. */
    public static void tick(ServerPlayer player) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        magic.tickCooldowns();
        if (player.tickCount % 10 == 0) {
            AttributeInstance max = player.getAttribute(AttributeRegistry.MAX_MANA);
            AttributeInstance regen = player.getAttribute(AttributeRegistry.MANA_REGEN);
            float maxMana = (float) (max == null ? AttributeRegistry.MAX_MANA.value().getDefaultValue() : max.getValue());
            double rate = regen == null ? AttributeRegistry.MANA_REGEN.value().getDefaultValue() : regen.getValue();
            if (magic.getMana() < maxMana) magic.setMana((float) Math.min(maxMana, magic.getMana() + maxMana * 0.01 * rate));
        }
        if (!magic.isCasting()) return;
        AbstractSpell spell = magic.getCastingSpell().getSpell();
        int level = magic.getCastingSpellLevel();
        CastSource source = magic.getCastSource();
        magic.handleCastDuration();
        spell.onServerCastTick(player.level(), level, player, magic);
        int remaining = magic.getCastDurationRemaining();
        if (spell.getCastType() == CastType.CONTINUOUS) {
            if (remaining > 0 && remaining % 10 == 0) spell.onCast(player.level(), level, player, source, magic);
            if (remaining <= 0) {
                addCooldown(player, spell, source);
                spell.onServerCastComplete(player.level(), level, player, magic, false);
            }
        } else if (remaining <= 0) {
            spell.castSpell(player.level(), level, player, source, true);
        }
    }
}
