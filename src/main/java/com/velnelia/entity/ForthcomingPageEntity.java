/*
 * A boss-fired page that flies in a straight line without gravity, hits only eligible players
 * inside its owner's combat area, and is removed rather than saved. On the server each tick
 * ray-casts the move, resolves any hit through onHit and onHitEntity, and then discards or
 * dissolves the page. Leaving the area, outliving 155 ticks, or losing its boss also dissolves it;
 * the client only advances the position.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.temporal.TimeParadox;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/// A page projectile fired by the grid boss; on hitting a player it hurts them and afflicts a time
/// paradox.
public final class ForthcomingPageEntity extends Projectile {
	public static final float SPEED = 0.456F;
	private static final DustParticleOptions TRAIL = new DustParticleOptions(new Vector3f(0.25F, 0.62F, 1.0F), 0.68F);
	/// Damage dealt to a player the page hits.
	public static final int DAMAGE = 20;
	/// Time paradox duration in ticks afflicted on a hit.
	public static final int PARADOX_TICKS = 100;

	public ForthcomingPageEntity(final EntityType<? extends ForthcomingPageEntity> type, final Level level) {
		super(type, level);
		// Flight is a fixed step of the delta movement each tick, with no falling.
		setNoGravity(true);
	}

	public ForthcomingPageEntity(final ServerLevel level, final GridBoss owner) {
		this(ChronoEntityTypeRegistry.FORTHCOMING_PAGE.get(), level);
		setOwner(owner);
	}

	/**
	 * The page keeps no synced fields of its own.
	 */
	@Override
	protected void defineSynchedData(final SynchedEntityData.Builder builder) {
	}

	/// Pages are never written to disk.
	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	protected boolean canHitEntity(final Entity target) {
		// The owner must be a GridBoss and the player must be a live, non-creative, non-spectator
		// combatant inside its area and not changing dimension.
		return target instanceof ServerPlayer player
				&& player.isAlive()
				&& !player.isChangingDimension()
				&& !player.isCreative()
				&& !player.isSpectator()
				&& getOwner() instanceof GridBoss boss
				&& boss.containsCombatant(player.position());
	}

	/// Moves the page and resolves its hits. On the server it dissolves once its owner is gone or dead,
	/// after 155 ticks, or when it leaves the combat area.
	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel world)) {
			// The client does no hit checks and just extrapolates the motion.
			setPos(position().add(getDeltaMovement()));
			return;
		} else if (getOwner() instanceof GridBoss boss
				&& boss.isAlive()
				&& tickCount <= 155
				&& boss.containsCombatant(position())) {
			final HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
			// A hit goes ahead only when it is not a miss and the impact event is not cancelled; a
			// cancelled hit lets the page fly on.
			if (!hit.getType().equals(HitResult.Type.MISS) && !EventHooks.onProjectileImpact(this, hit)) {
				setPos(hit.getLocation());
				onHit(hit);
				if (hit.getType() == HitResult.Type.BLOCK) {
					// Striking a block shows the dust burst before removal.
					dissolve(world);
				} else {
					// After a player hit the page vanishes without dust; onHitEntity has already
					// spawned its own impact.
					discard();
				}
			} else {
				setPos(position().add(getDeltaMovement()));
			}

			return;
		}

		// Reached when the owner is gone, dead or not a GridBoss, the page is older than 155
		// ticks, or it has left the combat area.
		dissolve(world);
	}

	@Override
	protected void onHitEntity(final EntityHitResult hit) {
		if (level() instanceof ServerLevel world && hit.getEntity() instanceof ServerPlayer player && getOwner() instanceof GridBoss boss) {
			// The page is the direct source and the boss the cause; the paradox applies only if
			// the damage lands.
			if (player.hurt(world.damageSources().indirectMagic(this, boss), DAMAGE)) {
				TimeParadox.afflict(player, PARADOX_TICKS);
			}

			// The impact effect plays even when the damage did not land.
			TimeParadoxEntity.spawnBlueImpact(world, position(), 1.4F);
		}
	}

	/// Bursts into dust particles and removes the page.
	void dissolve(final ServerLevel world) {
		// 22 particles spread 0.28 blocks on each axis, moving at speed 0.035.
		world.sendParticles(TRAIL, getX(), getY(), getZ(), 22, 0.28, 0.28, 0.28, 0.035);
		discard();
	}
}
