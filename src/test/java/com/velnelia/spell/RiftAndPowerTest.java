/*
 * S7: the Rift spell cast from the Rift Creator, Velnelia school power (the sword's bonus
 * included) and the Backtrack spell's damage source.
 */
package com.velnelia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSpellRegistry;

import io.redspace.ironsspellbooks.api.item.weapons.MagicSwordItem;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RiftAndPowerTest {
    @Test
    void theRiftCreatorTearsARiftShortOfWhatItsWielderLooksAtScaledBySchoolPower() {
        ServerPlayer wielder = Stage.player("RiftWielder", 20000.5, -41400.5);
        // A stone column at x 20008, from y 64 to 66, stands one block off the player's z and
        // gives the rift a wall to stop short of.
        for (int y = 64; y <= 66; y++) {
            Stage.level().setBlockAndUpdate(new BlockPos(20008, y, -41401), Blocks.STONE.defaultBlockState());
        }
        ItemStack sword = new ItemStack(ChronoItemRegistry.RIFT_CREATOR.get());
        wielder.setItemSlot(EquipmentSlot.MAINHAND, sword);
        // Only the base value is set, so the totals below come from 1.5.
        wielder.getAttribute(AttributeRegistry.SPELL_POWER).setBaseValue(1.5);
        try {
            // Before any tick, the held sword adds nothing.
            assertEquals(1.5, ChronoSchools.totalSpellPower(wielder), 1e-9);
            Stage.START.tick(1);
            // After one tick the sword's bonus applies: 1.5 × 1.2 = 1.8.
            assertEquals(1.5 * 1.2, ChronoSchools.totalSpellPower(wielder), 1e-9, "the sword's +20% Velnelia power");

            AbstractSpell rift = ((MagicSwordItem) sword.getItem()).getSpells().get(0).getSpell();
            assertSame(ChronoSpellRegistry.RIFT_SPELL, rift);
            // Cast at level 1 from the main-hand sword, which exercises the sword cast path.
            assertTrue(rift.attemptInitiateCast(sword, 1, wielder.level(), wielder, CastSource.SWORD, true, "mainhand"));
            List<BlackHole> holes = Stage.level().getEntitiesOfClass(BlackHole.class, wielder.getBoundingBox().inflate(12));
            // Exactly one black hole stands within 12 blocks of the wielder.
            assertEquals(1, holes.size());
            BlackHole hole = holes.get(0);
            assertSame(wielder, hole.getOwner());
            // The radius is 3, so the centre lies at x 20008 − 4.5... that is, 20000.5 + 7.5 − 3 =
            // 20005.0.
            assertEquals(3.0F, hole.getRadius());
            // The wall's face is 7.5 blocks from the eye; the centre sits one radius short of it.
            assertTrue(hole.getBoundingBox().getCenter().distanceTo(new Vec3(20005.0, wielder.getEyeY(), -41400.5)) < 1e-4);
            // The damage the spell gave the rift, as the rift saves it.
            assertEquals(4 * 1.8F, hole.saveWithoutId(new CompoundTag()).getFloat("Damage"), 1e-4, "4 power times 1.8");

            // Backtrack only lends its damage source, to the Primeval's rewind.
            SpellDamageSource rewind = ChronoSpellRegistry.BACKTRACK_SPELL.getDamageSource(wielder, wielder);
            // The damage source carries a spell of the Velnelia school.
            assertSame(ChronoSchools.VELNELIA.get(), rewind.spell().getSchoolType());
            // Its damage type key is VELNELIA_RESOURCE in the damage type registry.
            assertTrue(rewind.is(ResourceKey.create(Registries.DAMAGE_TYPE, ChronoSchools.VELNELIA_RESOURCE)));
        } finally {
            // Black holes are discarded in finally, so a failed check leaves none behind for later
            // tests.
            Stage.level().getEntitiesOfClass(BlackHole.class, wielder.getBoundingBox().inflate(12)).forEach(BlackHole::discard);
            Stage.leave(wielder);
        }
    }
}
