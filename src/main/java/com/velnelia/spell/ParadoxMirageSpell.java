/*
 * Defines an instant, single-level Velnelia spell that spawns decoys through `ParadoxDecoys` on
 * the server, passing the spell's power as their strength. The pre-cast check asks
 * `ParadoxDecoys.canSpawn` only when a `ServerLevel` is available. The tooltip shows that same
 * power value next to fixed copy and duration figures.
 */
package com.velnelia.spell;

import com.velnelia.entity.ParadoxDecoys;
import com.velnelia.registry.ChronoSchools;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class ParadoxMirageSpell extends AbstractSpell {
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("velnelia", "paradox_mirage");

    /**
     * Max level 1, so level 1 is the only level this spell is cast at.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(45)
            .build();

    /**
     * The per-level increments are zeroed, so level adds nothing to mana cost or spell power.
     */
    public ParadoxMirageSpell() {
        this.baseManaCost = 300;
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 18;
        this.spellPowerPerLevel = 0;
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
    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.ANIMATION_INSTANT_CAST;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The copy and duration figures are literals here, not read from `ParadoxDecoys`, so they
        // must be kept in step with the decoy behaviour by hand.
        return List.of(
                Component.translatable("spell.velnelia.paradox_mirage.damage",
                        Utils.stringTruncation(getSpellPower(spellLevel, caster), 1)),
                Component.translatable("spell.velnelia.paradox_mirage.copies",
                        3, 12),
                Component.translatable("spell.velnelia.paradox_mirage.duration",
                        5));
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData playerMagicData) {
        // When the level is not a `ServerLevel` the negated pattern is true and the condition
        // short-circuits, so the client always passes. The real spawn check happens on the server.
        return !(level instanceof ServerLevel serverLevel) || ParadoxDecoys.canSpawn(serverLevel, caster);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            // The same `getSpellPower` value shown on the tooltip's damage line is passed here, so
            // displayed and applied strength agree.
            ParadoxDecoys.spawn(serverLevel, caster, getSpellPower(spellLevel, caster));
        }
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
