/*
 * Stand-in for Iron's Spells's EarthquakeSpell, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.spells.nature;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.entity.spells.EarthquakeAoe;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Opens an earthquake (radius 4 + level / 2) at the aimed point for 10 seconds. */
public class EarthquakeSpell extends AbstractSpell {
    private final DefaultConfig config = new DefaultConfig().setMinRarity(SpellRarity.RARE)
            .setSchoolResource(IronsSpellbooks.id("nature")).setMaxLevel(10).setCooldownSeconds(20).build();

    public EarthquakeSpell() {
        this.baseManaCost = 100;
        this.manaCostPerLevel = 10;
        this.baseSpellPower = 4;
        this.spellPowerPerLevel = 1;
    }

    @Override public ResourceLocation getSpellResource() { return IronsSpellbooks.id("earthquake"); }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        Vec3 center = new RaycastBuilder(level, entity, 24).build().getLocation();
        EarthquakeAoe quake = new EarthquakeAoe(level);
        quake.setOwner(entity);
        quake.setPos(center);
        quake.setRadius(4 + spellLevel / 2.0F);
        quake.setDamage(getSpellPower(spellLevel, entity));
        quake.setDuration(200);
        level.addFreshEntity(quake);
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
