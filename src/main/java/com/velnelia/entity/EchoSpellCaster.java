/*
 * Runs one Iron's spell cast for a mob that is not a spell-casting mob, with a MagicData of its
 * own so no mana is spent. After an optional windup it checks the spell's pre-cast conditions
 * against the target, then casts the way a player's cast runs: instant spells fire at once, long
 * casts fire when their time runs out, and channelled spells pulse every 10 ticks while it counts
 * down. The caster is turned to its target every tick. A spell that throws ends the cast.
 */
package com.velnelia.entity;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** One spell cast in progress for a mob. */
final class EchoSpellCaster {
    /** Farthest squared distance at which a cast is held (24 blocks). */
    private static final double RANGE_SQR = 24.0 * 24.0;
    /** Ticks without sight of the target after which the cast cannot be held. */
    private static final int BLIND_TICKS = 20;

    private final Mob caster;
    private final AbstractSpell spell;
    private final int level;
    private final MagicData magic = new MagicData(true);
    /** Ticks left before the spell starts. */
    private int windup;
    private boolean started;
    private boolean done;
    private LivingEntity target;
    private int blindTicks;

    EchoSpellCaster(Mob caster, AbstractSpell spell, int level, int windup) {
        this.caster = caster;
        this.spell = spell;
        this.level = level;
        this.windup = windup;
        magic.setSyncedData(new SyncedSpellData(caster));
    }

    /** Whether the cast is still winding up or running. */
    boolean casting() {
        return !done;
    }

    /** Whether the target is alive, within 24 blocks and seen within the last second. */
    boolean canHoldRange() {
        return target != null && target.isAlive() && blindTicks < BLIND_TICKS
                && caster.distanceToSqr(target) <= RANGE_SQR;
    }

    void tick(LivingEntity target, boolean hasLineOfSight) {
        if (done || !(caster.level() instanceof ServerLevel server)) {
            done = true;
            return;
        }
        this.target = target;
        blindTicks = hasLineOfSight ? 0 : blindTicks + 1;
        // Spells aim along the caster's look, so it faces the target before any spell code runs.
        caster.lookAt(target, 360.0F, 360.0F);
        caster.setYHeadRot(caster.getYRot());
        caster.setYBodyRot(caster.getYRot());
        if (windup > 0) {
            windup--;
            return;
        }
        try {
            if (!started) {
                start(server);
            } else {
                advance(server);
            }
        } catch (RuntimeException e) {
            magic.resetCastingState();
            done = true;
        }
    }

    private void start(ServerLevel server) {
        magic.setAdditionalCastData(new TargetEntityCastData(target));
        if (!spell.checkPreCastConditions(server, level, caster, magic)) {
            done = true;
            return;
        }
        boolean instant = spell.getCastType() == CastType.INSTANT;
        int castTime = instant ? 0 : Math.max(1, spell.getEffectiveCastTime(level, caster));
        magic.initiateCast(spell, level, castTime, CastSource.MOB, "mainhand");
        spell.onServerPreCast(server, level, caster, magic);
        started = true;
        if (instant) {
            spell.onCast(server, level, caster, CastSource.MOB, magic);
            finish(server, false);
        }
    }

    private void advance(ServerLevel server) {
        int remaining = magic.getCastDurationRemaining();
        boolean channelled = spell.getCastType() == CastType.CONTINUOUS;
        // Channelled spells pulse whenever the remaining count is a multiple of 10, including 0.
        if (channelled && remaining % 10 == 0) {
            spell.onCast(server, level, caster, CastSource.MOB, magic);
        }
        if (remaining > 0) {
            magic.handleCastDuration();
            spell.onServerCastTick(server, level, caster, magic);
            return;
        }
        if (!channelled) {
            spell.onCast(server, level, caster, CastSource.MOB, magic);
        }
        finish(server, false);
    }

    /** Stops a running cast as cancelled; a finished or unstarted one just ends. */
    void abort() {
        if (started && !done && caster.level() instanceof ServerLevel server) {
            try {
                finish(server, true);
            } catch (RuntimeException e) {
                magic.resetCastingState();
            }
        }
        done = true;
    }

    private void finish(ServerLevel server, boolean cancelled) {
        done = true;
        spell.onServerCastComplete(server, level, caster, magic, cancelled);
        magic.resetCastingState();
    }
}
