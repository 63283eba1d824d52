/*
 * Defines a touch-range Velnelia spell that captures a target into `SchrodingerTrap`. Damage
 * combines the spell level, a third of the caster's extra power, and the target's max health. A
 * player caster's target is chosen by the framework's pre-cast target helper, while a
 * `SchrodingerTestMageEntity` uses its current AI target. Either way the choice is stored as
 * `TargetEntityCastData`, and `onCast` re-validates it with `canTarget` before capturing.
 * `castFromSentinel` is a separate server entry that skips targeting entirely and always uses
 * level 1.
 */
package com.velnelia.spell;

import com.velnelia.entity.SchrodingerTestMageEntity;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.RawAnimation;

public final class SchrodingerBoxSpell extends AbstractSpell {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("velnelia", "schrodinger_box");
    /**
     * Measured from the caster's eyes to the nearest point of the target's bounding box, and
     * compared squared (about 2.72).
     */
    private static final double TOUCH_RANGE = 1.65D;
    private static final int COOLDOWN_SECONDS = 120;
    /**
     * An anonymous subclass: the named animation resource is used for players, while mobs reuse
     * the ray-shoot animation through `getForMob`.
     */
    private static final AnimationHolder TOUCH = new AnimationHolder(
            ResourceLocation.fromNamespaceAndPath("velnelia", "schrodinger_touch"),
            true,
            false) {
        @Override
        public Optional<RawAnimation> getForMob() {
            return SpellAnimations.ONE_HANDED_RAY_SHOOT.getForMob();
        }
    };

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.EPIC)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(COOLDOWN_SECONDS)
            .build();

    public SchrodingerBoxSpell() {
        this.baseManaCost = 500;
        this.manaCostPerLevel = 0;
        this.castTime = 0;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 10;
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

    @Override
    public AnimationHolder getCastStartAnimation() {
        return TOUCH;
    }

    @Override
    public int getSpellCooldown() {
        return COOLDOWN_SECONDS * 20;
    }

    @Override
    public Vector3f getTargetingColor() {
        return new Vector3f(0.38F, 0.8F, 0.76F);
    }

    // Only a third of the caster's bonus spell power is applied on top of the base power.
    private float damageStep(int spellLevel, LivingEntity caster) {
        // The clamp keeps out-of-range levels inside the configured range, so 0 is treated as 1
        // and 7 as 5.
        int level = Mth.clamp(spellLevel, 1, 5);
        // The power computed without a caster is the baseline that the caster's own power is
        // compared against.
        float base = getSpellPower(level, null);
        // If the baseline is 30 and the caster's power is 45, the step is 30 + 15 / 3 = 35. A
        // caster weaker than the baseline gives a negative difference, which lowers the step at a
        // third of the rate.
        return base + (getSpellPower(level, caster) - base) / 3.0F;
    }

    public float getDamage(int spellLevel, LivingEntity caster, LivingEntity target) {
        float damage = damageStep(spellLevel, caster);
        // The step counts both as flat damage and as a percentage of max health. With a step of 35
        // and 40 max health, damage is 35 + 40 × 35 / 100 = 49.
        return damage + (target.getMaxHealth() * damage / 100.0F);
    }

    public void castFromSentinel(ServerLevel level, LivingEntity caster, ServerPlayer target) {
        // Unlike `canTarget`, there is no range, line-of-sight, alliance or `canCapture` check
        // here. The extra `true` argument is passed to `SchrodingerTrial.canEnter`.
        if (!target.isAlive() || SchrodingerTrap.isTrapped(target) || !SchrodingerTrial.canEnter(target, true)) {
            return;
        }
        // Damage is always computed at level 1 for this path.
        SchrodingerTrap.capture(level, caster, target, getDamage(1, caster, target));
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The same step fills both damage slots because `getDamage` uses it as both flat damage
        // and a max-health percentage. The 5s are fixed literals.
        String damage = Utils.stringTruncation(damageStep(spellLevel, caster), 1);
        return List.of(
                Component.translatable("spell.velnelia.schrodinger_box.damage", damage, damage),
                Component.translatable("spell.velnelia.schrodinger_box.mob", 5),
                Component.translatable("spell.velnelia.schrodinger_box.player", 5));
    }

    public static boolean canTouch(LivingEntity caster, LivingEntity target) {
        // Rejects targets in another level before comparing positions from different worlds.
        if (caster.level() != target.level()) {
            return false;
        }
        Vec3 eye = caster.getEyePosition();
        // Line of sight, the costlier test, is checked only once the distance test has passed.
        return target.getBoundingBox().distanceToSqr(eye) <= TOUCH_RANGE * TOUCH_RANGE && caster.hasLineOfSight(target);
    }

    private static boolean canTarget(LivingEntity caster, LivingEntity target) {
        if (!target.isAlive() || target == caster || !SchrodingerTrap.canCapture(target) || SchrodingerTrap.isTrapped(target)) {
            return false;
        }
        // Alliance is checked in both directions, so a team relation on either side blocks the
        // spell.
        if (caster.isAlliedTo(target) || target.isAlliedTo(caster) || !canTouch(caster, target)) {
            return false;
        }
        // For player targets, a test mage defers to its own `canTest`. Any other caster must be a
        // server player who may harm the target, with the target able to enter the trial.
        // Non-player mobs therefore can never target players.
        if (target instanceof ServerPlayer player) {
            if (caster instanceof SchrodingerTestMageEntity mage) {
                return mage.canTest(player);
            }
            return caster instanceof ServerPlayer owner
                    && owner.canHarmPlayer(player)
                    && SchrodingerTrial.canEnter(player);
        }
        // Any other living entity is allowed, but a `Player` that is not a `ServerPlayer` is
        // rejected.
        return !(target instanceof Player);
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData playerMagicData) {
        if (caster instanceof SchrodingerTestMageEntity mage) {
            // The mage skips ray targeting and uses its AI target, storing it in the same
            // cast-data form so `onCast` treats both caster kinds alike.
            if (mage.getTarget() instanceof ServerPlayer player && canTarget(mage, player)) {
                playerMagicData.setAdditionalCastData(new TargetEntityCastData(player));
                return true;
            }
            return false;
        }
        // `onCast` expects a `TargetEntityCastData` to be present once this succeeds. `canTarget`
        // filters the candidates.
        return Utils.preCastTargetHelper(level, caster, playerMagicData, this, 2, 0.15F,
                true, target -> canTarget(caster, target));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Time can pass between pre-cast and cast, so the target is looked up again and
        // re-checked. If the data is missing or the target is no longer valid, nothing is
        // captured, but `super.onCast` still runs.
        if (level instanceof ServerLevel serverLevel
                && playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData selection) {
            LivingEntity target = selection.getTarget(serverLevel);
            if (target != null && canTarget(caster, target)) {
                SchrodingerTrap.capture(serverLevel, caster, target, getDamage(spellLevel, caster, target));
            }
        }
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
