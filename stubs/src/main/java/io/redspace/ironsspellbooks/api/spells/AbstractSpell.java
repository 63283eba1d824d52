/*
 * Stand-in for Iron's Spells's AbstractSpell, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import java.util.List;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;

/**
 * A spell. Players cast through {@link #attemptInitiateCast}: INSTANT spells run {@link #castSpell} at
 * once; LONG ones start a timed cast that MagicManager ends with castSpell; CONTINUOUS ones run castSpell
 * at the start, then MagicManager calls onCast every 10 ticks and completes them when the time is up.
 */
public abstract class AbstractSpell {
    protected int baseManaCost;
    protected int manaCostPerLevel;
    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    /** Cast time in ticks. */
    protected int castTime;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public abstract CastType getCastType();

    public String getSpellId() {
        return getSpellResource().toString();
    }

    public SchoolType getSchoolType() {
        return SchoolRegistry.getSchool(getDefaultConfig().schoolResource);
    }

    public int getMinLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return getDefaultConfig().maxLevel;
    }

    /** Levels are split evenly between the minimum rarity and LEGENDARY, lowest levels first. */
    public SpellRarity getRarity(int level) {
        int min = getDefaultConfig().minRarity.ordinal();
        int span = SpellRarity.LEGENDARY.ordinal() - min + 1;
        int max = Math.max(1, getMaxLevel());
        int step = (Math.clamp(level, 1, max) - 1) * span / max;
        return SpellRarity.values()[Math.min(SpellRarity.LEGENDARY.ordinal(), min + step)];
    }

    public int getManaCost(int level) {
        return baseManaCost + manaCostPerLevel * (level - 1);
    }

    /** Cooldown in ticks. */
    public int getSpellCooldown() {
        return (int) Math.round(getDefaultConfig().cooldownInSeconds * 20);
    }

    public int getCastTime(int spellLevel) {
        return castTime;
    }

    public int getEffectiveCastTime(int spellLevel, LivingEntity entity) {
        // Gives the base cast time unchanged, whoever casts; Iron's Spells shortens it by the
        // caster's cast time reduction attribute.
        return getCastTime(spellLevel);
    }

    /** Base power for the level, times the caster's SPELL_POWER and its power in the spell's school. */
    public float getSpellPower(int spellLevel, Entity caster) {
        float base = baseSpellPower + spellPowerPerLevel * (spellLevel - 1);
        if (caster instanceof LivingEntity living) {
            AttributeInstance power = living.getAttribute(AttributeRegistry.SPELL_POWER);
            double school = getSchoolType() == null ? 1.0 : getSchoolType().getPowerFor(living);
            return (float) (base * (power == null ? 1.0 : power.getValue()) * school);
        }
        return base;
    }

    public boolean isEnabled() {
        return getDefaultConfig().enabled;
    }

    public boolean allowCrafting() {
        return getDefaultConfig().allowCrafting;
    }

    public boolean canBeCraftedBy(Player player) {
        return allowCrafting();
    }

    public boolean allowLooting() {
        return getDefaultConfig().allowLooting;
    }

    /** No spell in the stand-in has to be learned first. */
    public boolean isLearned(Player player) {
        return true;
    }

    public Vector3f getTargetingColor() {
        return getSchoolType() == null ? new Vector3f(1, 1, 1) : getSchoolType().getTargetingColor();
    }

    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.ANIMATION_INSTANT_CAST;
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of();
    }

    public SpellDamageSource getDamageSource(Entity projectile, Entity attacker) {
        return SpellDamageSource.source(projectile, attacker, this);
    }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return true;
    }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
    }

    /** The spell's effect. The base plays the school's cast sound at the caster. */
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (getSchoolType() != null) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), getSchoolType().getCastSound().value(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
    }

    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        if (playerMagicData != null) playerMagicData.resetCastingState();
    }

    /** A player's cast request: checks casting state, cooldown, mana, the pre-cast event and the spell's own conditions. */
    public boolean attemptInitiateCast(ItemStack stack, int spellLevel, Level level, Player player, CastSource castSource,
            boolean triggerCooldown, String castingEquipmentSlot) {
        if (!(player instanceof ServerPlayer serverPlayer) || getCastType() == CastType.NONE) return false;
        MagicData magic = MagicData.getPlayerMagicData(serverPlayer);
        if (magic.isCasting() || castSource.respectsCooldown() && magic.isOnCooldown(this)
                || castSource.consumesMana() && magic.getMana() < getManaCost(spellLevel)) {
            // A refused cast just returns false here; Iron's Spells also tells the player why,
            // such as a cooldown or too little mana, on the action bar.
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player, getSpellId(), spellLevel, getSchoolType(), castSource)).isCanceled()
                || !checkPreCastConditions(level, spellLevel, player, magic)) {
            magic.resetAdditionalCastData();
            return false;
        }
        if (getCastType() == CastType.INSTANT) {
            onServerPreCast(level, spellLevel, player, magic);
            castSpell(level, spellLevel, serverPlayer, castSource, triggerCooldown);
        } else {
            magic.initiateCast(this, spellLevel, getEffectiveCastTime(spellLevel, player), castSource, castingEquipmentSlot);
            onServerPreCast(level, spellLevel, player, magic);
            if (getCastType() == CastType.CONTINUOUS) castSpell(level, spellLevel, serverPlayer, castSource, false);
        }
        return true;
    }

    /** Posts SpellOnCastEvent, spends mana, starts the cooldown and runs onCast; one-shot casts then complete. */
    public void castSpell(Level level, int spellLevel, ServerPlayer player, CastSource castSource, boolean triggerCooldown) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        SpellOnCastEvent event = NeoForge.EVENT_BUS.post(new SpellOnCastEvent(player, getSpellId(), spellLevel,
                getManaCost(spellLevel), getSchoolType(), castSource));
        if (castSource.consumesMana() && event.getManaCost() > 0) {
            magic.setMana(Math.max(0, magic.getMana() - event.getManaCost()));
            if (player.connection != null) PacketDistributor.sendToPlayer(player, new SyncManaPacket(magic));
        }
        if (triggerCooldown) MagicManager.addCooldown(player, this, castSource);
        onCast(level, event.getSpellLevel(), player, castSource, magic);
        if (getCastType() != CastType.CONTINUOUS) onServerCastComplete(level, event.getSpellLevel(), player, magic, false);
    }
}
