/*
 * A persistent spell-casting mob that, on the server, picks an eligible player within 3.5 blocks,
 * warns them with an action-bar message and a sound, counts down 40 AI steps and then casts the
 * Schrodinger box spell on them. Each server AI step takes one of three paths. While the spell is
 * disabled or cooling down, the mob drops its target. With a still-valid target, it continues the
 * countdown. Otherwise it searches for a new player. The cooldown deadline nextCast is an absolute
 * game time stored in entity NBT, so it survives reloads; windup is not stored.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoSounds;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.spell.SchrodingerBoxSpell;
import com.velnelia.temporal.box.SchrodingerTrial;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/** A mage who casts a Schrodinger box on nearby eligible players after a warning. */
public final class SchrodingerTestMageEntity extends AbstractSpellCastingMob {
    /** Distance at which the mage begins its telegraphed cast. */
    private static final double SEARCH_RANGE = 3.5;
    /** 2.0 seconds of audible warning for the player to step clear. */
    private static final int WINDUP_TICKS = 40;
    /**
     * Steps left before the cast; set to WINDUP_TICKS when a target is chosen and decremented once
     * per AI step while that target stays valid.
     */
    private int windup;
    /**
     * Game time before which no new target is chosen; 0 by default, so a fresh mob may act at
     * once.
     */
    private long nextCast;

    public SchrodingerTestMageEntity(EntityType<? extends SchrodingerTestMageEntity> type, Level level) {
        super(type, level);
        // Keeps the mob from despawning naturally.
        setPersistenceRequired();
    }

    /**
     * A player qualifies only while alive, allowed into a trial, and touchable by this mob for the
     * box spell; it is checked both when searching and on every countdown step.
     */
    public boolean canTest(ServerPlayer player) {
        return player.isAlive() && SchrodingerTrial.canEnter(player)
                && SchrodingerBoxSpell.canTouch(this, player);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Nothing runs on the client or while a cast is already in progress.
        if (!(level() instanceof ServerLevel level) || isCasting()) {
            return;
        }
        SchrodingerBoxSpell spell = ChronoSpellRegistry.SCHRODINGER_BOX_SPELL;
        // While disabled or cooling down, any target is dropped. The countdown itself is reset
        // later, on the first step that reaches the search below with no target.
        if (!spell.isEnabled() || level.getGameTime() < nextCast) {
            if (getTarget() != null) {
                setTarget(null);
            }
            return;
        }
        if (getTarget() instanceof ServerPlayer player && canTest(player)) {
            getLookControl().setLookAt(player, 30.0F, 30.0F);
            // Pre-decrement means a target chosen with windup 40 is cast on during the 40th
            // following step; the new nextCast then sends later steps into the cooldown branch
            // above.
            if (--windup <= 0) {
                initiateCastSpell(spell, 1);
                nextCast = level.getGameTime() + spell.getSpellCooldown();
            }
            return;
        }
        // Reached when there is no target or the old one stopped qualifying, so a new target
        // always gets the full warning.
        setTarget(null);
        windup = 0;
        if (level.getNearestPlayer(getX(), getY(), getZ(), SEARCH_RANGE,
                player -> player instanceof ServerPlayer candidate && canTest(candidate))
                instanceof ServerPlayer target) {
            setTarget(target);
            // Confirms the target was actually taken before the warning and windup start.
            if (getTarget() == target) {
                windup = WINDUP_TICKS;
                target.displayClientMessage(Component.translatable(
                        "entity.velnelia.schrodinger_test_mage.warning"), true);
                playSound(ChronoSounds.TEMPORAL_CRACK.get(), 0.75F, 1.1F);
            }
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, spawnData);
        // Spawning dresses this mob with the same outfit routine the Clocksmith uses.
        ClocksmithEntity.equipOutfit(this);
        return result;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the cooldown deadline is saved; a reloaded mob restarts targeting from scratch.
        tag.putLong("NextBoxCast", nextCast);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        nextCast = tag.getLong("NextBoxCast");
    }
}
