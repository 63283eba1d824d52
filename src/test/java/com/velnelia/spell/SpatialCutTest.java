/*
 * S3 Spatial Cut: cast from the Watcher Rapier as Iron's casts a sword's spell, the cut it opens,
 * a strike through that cut, and the fixed cooldown.
 */
package com.velnelia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.SpatialCutEntity;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSpellRegistry;

import io.redspace.ironsspellbooks.api.item.weapons.MagicSwordItem;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class SpatialCutTest {
    @Test
    void theRapierOpensACutThatCarriesAStrikeAndCoolsDownForAFixedTime() {
        ServerPlayer wielder = Stage.player("CutWielder", 20000.5, -41100.5);
        ServerPlayer target = Stage.player("CutTarget", 20012.5, -41100.5);
        // The stone block lies beyond the target along +X, which is the way Stage turns every
        // player.
        Stage.level().setBlockAndUpdate(BlockPos.containing(20020, 65, -41100.5), Blocks.STONE.defaultBlockState());
        ItemStack rapier = new ItemStack(ChronoItemRegistry.WATCHER_RAPIER.get());
        wielder.setItemSlot(EquipmentSlot.MAINHAND, rapier);
        // Cooldown reduction would halve a normal cooldown; the cut keeps its 200 ticks.
        wielder.getAttribute(AttributeRegistry.COOLDOWN_REDUCTION).setBaseValue(1.5);
        // The rapier's first spell is cast directly, with the rapier stack passed in, so that the
        // item's own cooldown is involved as well.
        AbstractSpell spell = ((MagicSwordItem) rapier.getItem()).getSpells().get(0).getSpell();
        // Cuts are searched for in a box three blocks around the wielder.
        AABB front = wielder.getBoundingBox().inflate(3);
        try {
            // The same spell cast with a SPELLBOOK source is refused, and no cut appears.
            assertFalse(spell.attemptInitiateCast(rapier, 1, wielder.level(), wielder, CastSource.SPELLBOOK, true, "mainhand"),
                    "sword only");
            assertTrue(Stage.level().getEntitiesOfClass(SpatialCutEntity.class, front).isEmpty());

            // Cast with a SWORD source, the spell opens exactly one cut and puts the rapier item
            // on cooldown.
            assertTrue(spell.attemptInitiateCast(rapier, 1, wielder.level(), wielder, CastSource.SWORD, true, "mainhand"));
            List<SpatialCutEntity> cuts = Stage.level().getEntitiesOfClass(SpatialCutEntity.class, front);
            assertEquals(1, cuts.size());
            assertTrue(wielder.getCooldowns().isOnCooldown(rapier.getItem()));

            // A 6-damage melee hit on the cut reaches the target, which drops from 20 to 14.
            assertTrue(cuts.get(0).hurt(Stage.melee(wielder), 6.0F), "a melee hit on the cut strikes through it");
            assertEquals(14.0F, target.getHealth(), 0.01F);
            // Clearing the hurt-immunity window lets the next hit land right away.
            target.invulnerableTime = 0;
            target.hurt(ChronoSpellRegistry.BLUE_SHIFT_SPELL.getDamageSource(wielder, wielder), 4.0F);
            // The 4 points of spell damage arrive halved to 2, so health drops from 14 to 12.
            assertEquals(12.0F, target.getHealth(), 0.01F, "a rapier wielder's spells hit for half");

            // At 150 ticks the cut, which lasts 100 ticks, is gone, but both cooldowns are still
            // running because they last 200 ticks.
            Stage.START.tick(150);
            assertTrue(cuts.get(0).isRemoved(), "the cut closes after 100 ticks");
            assertTrue(MagicData.getPlayerMagicData(wielder).isOnCooldown(spell), "200 ticks, not 100");
            assertTrue(wielder.getCooldowns().isOnCooldown(rapier.getItem()));
            // The 51 extra ticks bring the total to 201, just past the 200-tick cooldown, so both
            // cooldowns must be over.
            Stage.START.tick(51);
            assertFalse(MagicData.getPlayerMagicData(wielder).isOnCooldown(spell));
            assertFalse(wielder.getCooldowns().isOnCooldown(rapier.getItem()));
        } finally {
            Stage.leave(wielder, target);
        }
    }
}
