/*
 * Defines an instant, single-level Velnelia spell that starts a BlueShift effect on the caster.
 * The effect's length and damage both come from how far the caster's total school spell power
 * exceeds 100%. The `duration` and `damage` helpers feed both the tooltip and the cast, so what is
 * shown always matches what is applied. `BlueShift.canStart` gates the cast. The spell cannot be
 * crafted or looted.
 */
package com.velnelia.spell;

import com.velnelia.registry.ChronoSchools;
import com.velnelia.temporal.shift.BlueShift;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class BlueShiftSpell extends AbstractSpell {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("velnelia", "blue_shift");
    /**
     * At 20 ticks per second this is 3 seconds, before any power bonus is added.
     */
    private static final int BASE_DURATION_TICKS = 60;

    /**
     * Max level 1 means `spellLevel` never changes the numbers here; all scaling goes through
     * `powerSteps`.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(45)
            .build();

    public BlueShiftSpell() {
        this.baseManaCost = 200;
        this.baseSpellPower = 15;
        this.castTime = 0;
    }

    @Override
    public boolean allowCrafting() {
        return false;
    }

    @Override
    public boolean canBeCraftedBy(Player player) {
        return false;
    }

    @Override
    public boolean allowLooting() {
        return false;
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

    public int duration(LivingEntity caster) {
        // Each step adds 2 ticks. For example, a total power of 1.25 gives 5 steps, so 60 + 10 =
        // 70 ticks (3.5 s). A power of 1.0 or less stays at 60.
        return Math.round(BASE_DURATION_TICKS + 2.0F * powerSteps(caster));
    }

    public float damage(LivingEntity caster) {
        // Each step adds one point of damage: 1.25 power gives 15 + 5 = 20, and anything at or
        // below 1.0 gives 15.
        return 15.0F + powerSteps(caster);
    }

    // Every 5% of spell power above 100% counts as one step.
    private static float powerSteps(LivingEntity caster) {
        // Steps are fractional, not rounded: 1.07 gives 1.4 steps. The clamp at zero stops power
        // below 100% from cutting duration or damage under their bases.
        return (float) Math.max(0.0D, (ChronoSchools.totalSpellPower(caster) - 1.0D) * 20.0D);
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Ticks are divided by 20 to show seconds. `spellLevel` is ignored because both values
        // depend only on the caster.
        return List.of(
                Component.translatable("spell.velnelia.blue_shift.duration",
                        Utils.stringTruncation(duration(caster) / 20.0F, 1)),
                Component.translatable("spell.velnelia.blue_shift.damage",
                        Utils.stringTruncation(damage(caster), 1)));
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData playerMagicData) {
        // No side check is made, so whatever `BlueShift.canStart` returns decides the cast on
        // either side.
        return BlueShift.canStart(caster);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // The effect is started only on the server. On the client this is skipped, but
        // `super.onCast` still runs on both sides.
        if (level instanceof ServerLevel serverLevel) {
            BlueShift.start(
                    serverLevel,
                    caster,
                    duration(caster),
                    damage(caster),
                    getDamageSource(caster, caster));
        }
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
