/*
 * Defines an instant Velnelia summon spell with three levels. It places a Chronomaly at the
 * first clear spot around the caster, configured with the caster, the level and a duration built
 * from the level and extra spell power. `findSpawn` runs both in the server pre-cast check, where
 * it refuses the cast when no spot exists, and again in `onCast`, because the world can change in
 * between. A sound plays only when the entity is actually added to the level.
 */
package com.velnelia.spell;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSounds;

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

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SummonChronomalySpell extends AbstractSpell {
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("velnelia", "summon_chronomaly");

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(60)
            .build();

    public SummonChronomalySpell() {
        this.baseManaCost = 200;
        // `castTime` is not set here.
        this.manaCostPerLevel = 50;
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
        return SpellAnimations.ANIMATION_INSTANT_CAST;
    }

    // 25 seconds at level 1, 10 more per level, plus 10 seconds per 100% of bonus spell power.
    private static int durationTicks(int spellLevel, LivingEntity caster) {
        // Level 1 gives 25 × 20 = 500 ticks, level 2 gives 700, and level 3 gives 45 × 20 = 900.
        int baseTicks = (25 + 10 * (spellLevel - 1)) * 20;
        double bonusPower = Math.max(0.0D, ChronoSchools.totalSpellPower(caster) - 1.0D);
        // 200 ticks per 1.0 of extra power. A total power of 1.5 adds 100 ticks, so level 2
        // becomes 800 ticks (40 s). Power below 1.0 adds nothing because of the clamp.
        return baseTicks + (int) Math.round(bonusPower * 200.0D);
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(Component.translatable("spell.velnelia.summon_chronomaly.duration",
                Utils.stringTruncation(durationTicks(spellLevel, caster) / 20.0F, 2)));
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData playerMagicData) {
        // On the client the negated pattern short-circuits to true, so the spot check only blocks
        // casts on the server.
        return !(level instanceof ServerLevel serverLevel) || findSpawn(serverLevel, caster) != null;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            Vec3 spawn = findSpawn(serverLevel, caster);
            // No entity is created when there is no spot. `create` itself may also return null,
            // which is why `summon` is checked rather than `spawn`.
            ChronomalyEntity summon = spawn == null ? null
                    : ChronoEntityTypeRegistry.CHRONOMALY.get().create(serverLevel);
            if (summon != null) {
                // The summon faces the caster's yaw with zero pitch.
                summon.moveTo(spawn.x, spawn.y, spawn.z, caster.getYRot(), 0.0F);
                // It is configured before being added, so it enters the world already tied to its
                // caster and lifetime.
                summon.configureSummon(caster, spellLevel, durationTicks(spellLevel, caster));
                if (serverLevel.addFreshEntity(summon)) {
                    // A null player means the sound is not excluded for anyone, so the caster
                    // hears it too.
                    serverLevel.playSound(null, spawn.x, spawn.y, spawn.z,
                            ChronoSounds.TEMPORAL_RELEASE.get(), SoundSource.PLAYERS, 0.9F, 1.25F);
                }
            }
        }
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }

    // Tries in front, both sides, behind and above the caster, returning the first free spot.
    private static Vec3 findSpawn(ServerLevel level, LivingEntity caster) {
        // Zero pitch gives a horizontal vector from yaw alone, so looking up or down never tilts
        // the candidate offsets.
        Vec3 forward = Vec3.directionFromRotation(0.0F, caster.getYRot());
        // Rotated a quarter turn about the vertical axis to get the perpendicular direction used
        // for the two side spots.
        Vec3 side = forward.yRot(Mth.HALF_PI);
        EntityDimensions dimensions = ChronoEntityTypeRegistry.CHRONOMALY.get().getDimensions();
        // Order sets priority: the first candidate to pass all checks wins. All candidates are 2
        // blocks away.
        for (Vec3 offset : List.of(
                forward.scale(2.0D), side.scale(2.0D), side.scale(-2.0D), forward.scale(-2.0D), new Vec3(0.0D, 2.0D, 0.0D))) {
            Vec3 point = caster.position().add(offset);
            // The box uses the Chronomaly type's dimensions placed at the candidate point, so the
            // check matches the real entity size.
            AABB box = dimensions.makeBoundingBox(point);
            // Loaded-chunk and world-border checks come before the collision and liquid queries,
            // and all four must pass.
            if (level.isLoaded(BlockPos.containing(point)) && level.getWorldBorder().isWithinBounds(box)
                    && level.noCollision(box) && !level.containsAnyLiquid(box)) {
                return point;
            }
        }
        // Null makes the server pre-cast check fail, and makes `onCast` skip the summon.
        return null;
    }
}
