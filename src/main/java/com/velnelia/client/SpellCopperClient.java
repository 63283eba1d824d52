/*
 * Tells on the client which entities are spell copper, the work of a player echo's spells: a
 * projectile an echo owns, or a creature an echo summoned. Both links are ones the client already
 * knows, the projectile's owner and the summon's summoner. The wrappers tint such entities copper,
 * or in an Epoch palette for entities an Epoch book echo or a time rate colours.
 */
package com.velnelia.client;

import com.velnelia.entity.PlayerEchoEntity;
import com.velnelia.item.EpochPalette;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

public final class SpellCopperClient {
    private SpellCopperClient() {
    }

    public static boolean isCopper(Entity entity) {
        return entity instanceof Projectile projectile && projectile.getOwner() instanceof PlayerEchoEntity
                || entity instanceof IMagicSummon summon && summon.getSummoner() instanceof PlayerEchoEntity;
    }

    /** The plain spell-copper tint. */
    public static MultiBufferSource wrap(MultiBufferSource source) {
        return CopperEchoRendering.wrap(source);
    }

    /** The tint of an Epoch palette at full strength. */
    public static MultiBufferSource wrap(MultiBufferSource source, EpochPalette palette) {
        return CopperEchoRendering.tint(source, palette, 1.0F);
    }
}
