/*
 * The Backtrack spell. Players never learn or find it: it exists so that the Primeval boss's
 * rewind of a player along their trail is dealt as damage of this Velnelia spell, through the
 * spell's own damage source, and so that GridLimits can name it among the movement spells.
 */
package com.velnelia.spell;

import com.velnelia.registry.ChronoSchools;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class BacktrackSpell extends AbstractSpell {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("velnelia", "backtrack");

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(1)
            .setAllowCrafting(false)
            .build();

    /** Never cast, so no book or echo picks it; the boss only borrows its damage source. */
    @Override
    public boolean isEnabled() {
        return false;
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
}
