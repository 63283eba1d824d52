/*
 * Stand-in for Iron's Spells's AbstractSpellCastingMob, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A mob that casts spells with its own MagicData; its server AI step advances a running cast. */
public abstract class AbstractSpellCastingMob extends PathfinderMob implements GeoEntity {
    private final MagicData magicData = new MagicData(true);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected AbstractSpellCastingMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public MagicData getMagicData() {
        return magicData;
    }

    public boolean isCasting() {
        return magicData.isCasting();
    }

    /** Starts a cast when the spell's pre-cast conditions hold; INSTANT and CONTINUOUS spells go off at once. */
    public void initiateCastSpell(AbstractSpell spell, int spellLevel) {
        if (isCasting() || !spell.checkPreCastConditions(level(), spellLevel, this, magicData)) {
            magicData.resetAdditionalCastData();
            return;
        }
        magicData.initiateCast(spell, spellLevel, spell.getEffectiveCastTime(spellLevel, this), CastSource.MOB, "mainhand");
        spell.onServerPreCast(level(), spellLevel, this, magicData);
        if (spell.getCastType() != CastType.LONG) spell.onCast(level(), spellLevel, this, CastSource.MOB, magicData);
        if (spell.getCastType() == CastType.INSTANT) spell.onServerCastComplete(level(), spellLevel, this, magicData, false);
    }

    /** A running cast: CONTINUOUS spells go off again every 10 ticks, LONG ones when the time is up. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!isCasting()) return;
        AbstractSpell spell = magicData.getCastingSpell().getSpell();
        int level = magicData.getCastingSpellLevel();
        magicData.handleCastDuration();
        spell.onServerCastTick(level(), level, this, magicData);
        int remaining = magicData.getCastDurationRemaining();
        boolean continuous = spell.getCastType() == CastType.CONTINUOUS;
        if (continuous ? remaining > 0 && remaining % 10 == 0 : remaining <= 0) spell.onCast(level(), level, this, CastSource.MOB, magicData);
        if (remaining <= 0) spell.onServerCastComplete(level(), level, this, magicData, false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
