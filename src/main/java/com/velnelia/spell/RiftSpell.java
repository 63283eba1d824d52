/*
 * The Rift Creator's bound spell. It tears a small rift, an Iron's black hole owned by the caster,
 * where the caster's gaze meets the first block within reach, or at full reach in open air. The
 * same sword then folds such a hole into an axis portal through AxisWorld.useSword. Echoes in time
 * branches skip this spell.
 */
package com.velnelia.spell;

import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSounds;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RiftSpell extends AbstractSpell {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("velnelia", "rift");
    /**
     * Reach of the gaze, in blocks from the eyes.
     */
    private static final double REACH = 12.0;
    /**
     * A small hole: the sword's fold tolerance is its 0.8-block minimum at this radius.
     */
    private static final float RADIUS = 3.0F;

    /**
     * Max level 1, the level the sword binds it at.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.EPIC)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(30)
            .setAllowCrafting(false)
            .build();

    public RiftSpell() {
        this.baseManaCost = 100;
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 4;
        this.spellPowerPerLevel = 0;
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
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel server) {
            Vec3 eye = caster.getEyePosition();
            Vec3 look = caster.getLookAngle();
            Vec3 reached = level.clip(new ClipContext(eye, eye.add(look.scale(REACH)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
            // The centre is pulled back along the gaze by the radius, but never behind the eyes,
            // so a rift opened against a wall does not sit inside it.
            Vec3 center = eye.add(look.scale(Math.max(0.0, eye.distanceTo(reached) - RADIUS)));
            BlackHole rift = new BlackHole(level, caster);
            rift.setRadius(RADIUS);
            rift.setDamage(getSpellPower(spellLevel, caster));
            // The entity stands on the bottom of its box, so it is lowered by half the box height
            // to put the box centre on the chosen point.
            rift.setPos(center.x, center.y - rift.getBbHeight() / 2.0, center.z);
            if (server.addFreshEntity(rift)) {
                server.playSound(null, center.x, center.y, center.z, ChronoSounds.TEMPORAL_CRACK.get(),
                        SoundSource.PLAYERS, 1.0F, 0.7F);
            }
        }
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }
}
