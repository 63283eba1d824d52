/*
 * Stand-in for Iron's Spells's TelekinesisSpell, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.spells.eldritch;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.capabilities.magic.TelekinesisData;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Holds the target (TelekinesisData) at its distance along the caster's look, pulling it there every tick of the cast. */
public class TelekinesisSpell extends AbstractSpell {
    private final DefaultConfig config = new DefaultConfig().setMinRarity(SpellRarity.RARE)
            .setSchoolResource(IronsSpellbooks.id("eldritch")).setMaxLevel(10).setCooldownSeconds(30).build();

    public TelekinesisSpell() {
        this.baseManaCost = 15;
        this.manaCostPerLevel = 3;
        this.castTime = 100;
    }

    @Override public ResourceLocation getSpellResource() { return IronsSpellbooks.id("telekinesis"); }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.CONTINUOUS; }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        if (new RaycastBuilder(level, entity, 24).build() instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity target) {
            playerMagicData.setAdditionalCastData(new TelekinesisData(entity.distanceTo(target), target, 0));
            return true;
        }
        return false;
    }

    @Override
    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        if (!(level instanceof ServerLevel server) || playerMagicData == null
                || !(playerMagicData.getAdditionalCastData() instanceof TelekinesisData data)) return;
        LivingEntity target = data.getTarget(server);
        if (target == null || !target.isAlive()) return;
        Vec3 hold = entity.getEyePosition().add(entity.getLookAngle().scale(data.getDistance()));
        Vec3 pull = hold.subtract(target.position()).scale(0.25);
        target.setDeltaMovement(pull.length() > 1.5 ? pull.normalize().scale(1.5) : pull);
        target.hurtMarked = true;
        target.resetFallDistance();
        target.addEffect(new MobEffectInstance(MobEffectRegistry.AIRBORNE, 20, 0));
        data.tick();
    }
}
