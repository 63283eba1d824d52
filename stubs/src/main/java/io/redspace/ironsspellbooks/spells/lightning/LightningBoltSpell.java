/*
 * Stand-in for Iron's Spells's LightningBoltSpell, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.spells.lightning;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.damage.DamageSources;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Strikes the point the caster looks at: every living entity within 2 blocks of it takes the spell's power. */
public class LightningBoltSpell extends AbstractSpell {
    private final DefaultConfig config = new DefaultConfig().setMinRarity(SpellRarity.UNCOMMON)
            .setSchoolResource(IronsSpellbooks.id("lightning")).setMaxLevel(10).setCooldownSeconds(25).build();

    public LightningBoltSpell() {
        this.baseManaCost = 75;
        this.manaCostPerLevel = 15;
        this.baseSpellPower = 12;
        this.spellPowerPerLevel = 2;
    }

    @Override public ResourceLocation getSpellResource() { return IronsSpellbooks.id("lightning_bolt"); }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.INSTANT; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        Vec3 strike = new RaycastBuilder(level, entity, 48).build().getLocation();
        float damage = getSpellPower(spellLevel, entity);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(strike, strike).inflate(2),
                e -> e != entity && e.distanceToSqr(strike) <= 4)) {
            DamageSources.applyDamage(target, damage, getDamageSource(entity, entity));
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
