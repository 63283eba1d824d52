/*
 * Decides how a player's imprints scale their rate and applies a beam or melee hit that leaves or
 * cashes in an imprint. rate is a pure read of the two imprint effects. strike picks the colour
 * pair from the cyan flag, checks whether a beam hit lands on the opposite colour, and then either
 * bursts that imprint on the victim and those nearby or adds or deepens this colour.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.temporal.TimeParadox;
import com.velnelia.temporal.TimeParadoxBlast;
import com.velnelia.tesseract.GridGravity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/// The amber and cyan imprints the eye leaves, and the strike that applies them.
public final class EyeImprint {
	private EyeImprint() {
	}

	/// Rate multiplier for an entity: amber imprints slow a player down, cyan imprints speed one up.
	/// Non-players and unmarked players get 1.
	public static double rate(final Entity entity) {
		if (entity instanceof Player player) {
			final MobEffectInstance amber = player.getEffect(ChronoMobEffectRegistry.AMBER_IMPRINT);
			if (amber != null) {
				// Amber is checked first, so a player carrying both colours is slowed. Amplifier 0
				// gives 0.4 and any higher amplifier 0.22.
				return amber.getAmplifier() == 0 ? 0.4 : 0.22;
			}

			final MobEffectInstance cyan = player.getEffect(ChronoMobEffectRegistry.CYAN_IMPRINT);
			// Cyan amplifier 0 gives 1.35 and any higher amplifier 1.7.
			return cyan == null ? 1.0 : cyan.getAmplifier() == 0 ? 1.35 : 1.7;
		}

		return 1.0;
	}

	/// Hurts the victim and applies this color's imprint, deepening it if already present; the other
	/// color is removed. A beam hitting a victim marked with the other color deals 4 extra damage and
	/// sets off a paradox burst that also hurts nearby participants. Returns false if the hurt failed.
	static boolean strike(
			final GridBoss boss,
			final ServerLevel level,
			final ServerPlayer victim,
			final List<ServerPlayer> live,
			final boolean cyan,
			final boolean beam,
			final float weight) {
		final DeferredHolder<MobEffect, MobEffect> normal = cyan ? ChronoMobEffectRegistry.CYAN_IMPRINT : ChronoMobEffectRegistry.AMBER_IMPRINT;
		final DeferredHolder<MobEffect, MobEffect> counter = cyan ? ChronoMobEffectRegistry.AMBER_IMPRINT : ChronoMobEffectRegistry.CYAN_IMPRINT;
		// Beam strikes use the boss's beam damage; others count as the boss's own melee attack.
		final DamageSource source = beam ? boss.beamDamage() : level.damageSources().mobAttack(boss);
		// Only a beam strike can discharge the opposite colour.
		final boolean discharge = beam && victim.hasEffect(counter);
		if (!victim.hurt(source, discharge ? weight + 4.0F : weight)) {
			// A blocked or cancelled hit leaves both imprints untouched.
			return false;
		}

		victim.removeEffect(counter);
		if (discharge) {
			final Vec3 epicentre = GridGravity.body(victim);
			TimeParadoxBlast.spawnBurst(level, epicentre, 3.2, boss, 0.55F);
			TimeParadox.afflict(victim, 45);
			for (final ServerPlayer near : live) {
				// Bystanders are compared by squared distance against the 3.2 burst radius and
				// gain the paradox only if their 5 damage lands.
				if (near != victim && GridGravity.body(near).distanceToSqr(epicentre) <= 3.2 * 3.2 && near.hurt(source, 5.0F)) {
					TimeParadox.afflict(near, 45);
				}
			}
		} else {
			// A second hit moves amplifier 0 to 1 and later hits stay at 1, each resetting the
			// duration to 100 ticks; the effect shows its icon but no particles.
			final int previous = victim.hasEffect(normal) ? 1 : 0;
			victim.addEffect(new MobEffectInstance(normal, 100, previous, false, false, true));
		}

		return true;
	}
}
