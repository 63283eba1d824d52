/*
 * I4 Epoch Spellbooks: a spellbook cast reaches EpochBookCasting.manualCast through the
 * SpellOnCastEvent listener; the Past book recasts the remembered spell in gold at the nearest
 * threats once its cooldown has passed, the Future book casts a blue bonus of the same school on
 * the next tick. The school power bonus is read through EpochBookCasting.power, the hook that
 * EpochBookSchoolMixin adds to SchoolType.getPowerFor (mixins are not applied on the stand-in).
 */
package com.velnelia.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.ChronoDoubleEntity;
import com.velnelia.entity.PhasingZombie;
import com.velnelia.item.EpochBookCasting;
import com.velnelia.item.EpochPalette;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.spell.Stage;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.compat.Curios;
import io.redspace.ironsspellbooks.entity.spells.small_magic_arrow.SmallMagicArrow;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

class EpochBookTest {
    static ItemStack equip(ServerPlayer player, String slot, Item item) {
        ItemStack stack = new ItemStack(item);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(slot).orElseThrow()
                .getStacks().setStackInSlot(0, stack);
        return stack;
    }

    @Test
    void thePastBookRecastsTheLastSpellInGoldAtANearbyThreat() {
        ServerPlayer player = Stage.player("PastReader", 20000.5, -43000.5);
        equip(player, Curios.SPELLBOOK_SLOT, ChronoItemRegistry.EPOCH_PAST.get());
        PhasingZombie threat = Stage.zombie(20008.5, -43000.5);
        // EpochSpellOriginMixin (not applied here) would cast from the echo's side; without it the
        // volley leaves the player's eye along the echo's aim, which this wall behind the threat stops.
        for (int dz = -3; dz <= 3; dz++) {
            Stage.level().setBlockAndUpdate(new BlockPos(20010, 64, -43001 + dz), Blocks.STONE.defaultBlockState());
            Stage.level().setBlockAndUpdate(new BlockPos(20010, 65, -43001 + dz), Blocks.STONE.defaultBlockState());
        }
        AbstractSpell volley = SpellRegistry.ARROW_VOLLEY_SPELL.get();
        try {
            player.setYRot(90); // the player's own volley falls far from the threat
            assertTrue(Stage.cast(volley, 1, player));
            assertEquals(0.30, EpochBookCasting.power(player, volley.getSchoolType()), 1e-9, "remembered school");
            assertEquals(0, EpochBookCasting.power(player, SchoolRegistry.LIGHTNING.get()), 1e-9);
            Stage.START.tick(volley.getSpellCooldown() - 2);
            assertTrue(golden(threat).isEmpty(), "no echo before a full cooldown");
            Stage.START.tick(3);
            assertFalse(golden(threat).isEmpty(), "gold arrows rain on the threat");
        } finally {
            Stage.level().getEntitiesOfClass(SmallMagicArrow.class, player.getBoundingBox().inflate(64, 400, 64))
                    .forEach(Entity::discard);
            threat.discard();
            Stage.leave(player);
        }
    }

    private static List<Entity> golden(Entity around) {
        return Stage.level().getEntities(around, around.getBoundingBox().inflate(5, 15, 5),
                entity -> EpochPalette.marked(entity) == EpochPalette.GOLD);
    }

    @Test
    void theFutureBookAddsABlueBonusOfTheSameSchoolAndItsSpellsRaiseThatSchool() {
        ServerPlayer player = Stage.player("FutureReader", 20000.5, -43040.5);
        Stage.pad(player.blockPosition().below(), 16);
        ItemStack book = equip(player, Curios.SPELLBOOK_SLOT, ChronoItemRegistry.EPOCH_FUTURE.get());
        ISpellContainerMutable spells = ISpellContainer.get(book).mutableCopy();
        spells.addSpellAtIndex(ChronoSpellRegistry.YELLOW_SHIFT_SPELL, 1, 0, false);
        spells.addSpellAtIndex(ChronoSpellRegistry.RIFT_SPELL, 1, 1, false);
        ISpellContainer.set(book, spells.toImmutable());
        try {
            assertEquals(0.10, EpochBookCasting.power(player, ChronoSchools.VELNELIA.get()), 1e-9, "5 points a spell");
            assertTrue(Stage.cast(ChronoSpellRegistry.SUMMON_CHRONOMALY_SPELL, 3, player));
            Stage.START.tick(1);
            assertTrue(Stage.level().getEntitiesOfClass(ChronoDoubleEntity.class, player.getBoundingBox().inflate(10))
                    .stream().anyMatch(echo -> echo.epochPalette() == EpochPalette.BLUE), "a blue echo cast the bonus");
        } finally {
            Stage.leave(player);
        }
    }
}
