/*
 * The Clocksmith, an Iron's spell-casting mob that dresses in its outfit when it spawns. The
 * outfit routine is static so other mobs can share it: the Schrodinger test mage wears the same.
 * The outfit is the Clocksmith's clock held in the main hand, which is never dropped.
 */
package com.velnelia.entity;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/** A clock-maker mage whose outfit other chronomantic casters borrow. */
public final class ClocksmithEntity extends AbstractSpellCastingMob {

    public ClocksmithEntity(EntityType<? extends ClocksmithEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes();
    }

    /** Puts the Clocksmith's outfit on a mob. */
    public static void equipOutfit(Mob mob) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CLOCK));
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, spawnData);
        equipOutfit(this);
        return result;
    }
}
