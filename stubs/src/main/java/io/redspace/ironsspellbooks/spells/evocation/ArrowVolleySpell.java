/*
 * Stand-in for Iron's Spells's ArrowVolleySpell, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.spells.evocation;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.entity.spells.small_magic_arrow.SmallMagicArrow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Rains 4 + level magic arrows from 10 blocks above the aimed point, spread over a 3-block circle. */
public class ArrowVolleySpell extends AbstractSpell {
    private final DefaultConfig config = new DefaultConfig().setMinRarity(SpellRarity.UNCOMMON)
            .setSchoolResource(IronsSpellbooks.id("evocation")).setMaxLevel(10).setCooldownSeconds(15).build();

    public ArrowVolleySpell() {
        this.baseManaCost = 50;
        this.manaCostPerLevel = 10;
        this.baseSpellPower = 6;
        this.spellPowerPerLevel = 1;
    }

    @Override public ResourceLocation getSpellResource() { return IronsSpellbooks.id("arrow_volley"); }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        Vec3 target = new RaycastBuilder(level, entity, 48).build().getLocation();
        int count = 4 + spellLevel;
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count;
            double spread = 3.0 * ((i % 3) + 1) / 3.0;
            Vec3 ground = target.add(Math.cos(angle) * spread, 0, Math.sin(angle) * spread);
            SmallMagicArrow arrow = new SmallMagicArrow(level, entity);
            arrow.setPos(ground.add(0, 10, 0));
            arrow.setDamage(getSpellPower(spellLevel, entity));
            arrow.shoot(new Vec3(0, -1, 0));
            level.addFreshEntity(arrow);
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
