/*
 * A stationary, invulnerable rift that, on the server, passes to AxisWorld.travel any living,
 * non-spectator player standing inside it. It also stores in synced data the game time at which it
 * was marked formed, so that both sides can compute its formation age.
 */
package com.velnelia.entity;

import com.velnelia.axis.AxisWorld;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Shared local rift that sends players stepping into it through {@link AxisWorld}. */
public final class AxisPortalEntity extends Entity {
    public static final int FORMATION_TICKS = 22;
    /**
     * Holds -1 until markFormed runs; formationAge returns -1 in that case, and otherwise the
     * ticks since forming plus the partial tick.
     */
    private static final EntityDataAccessor<Long> FORMED_AT = SynchedEntityData.defineId(AxisPortalEntity.class, EntityDataSerializers.LONG);

    public void markFormed() { entityData.set(FORMED_AT, level().getGameTime()); }
    public float formationAge(float partial) {
        var formed = entityData.get(FORMED_AT);
        return formed < 0 ? -1 : level().getGameTime() - formed + partial;
    }

    public AxisPortalEntity(EntityType<? extends AxisPortalEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            // Checks for crossing players only on even ticks, within a disk of about 1.18 blocks.
            if ((tickCount & 1) != 0) return;
            // Players are first narrowed to the bounding box, then must be within 0.52 blocks of
            // the portal's Y; players already changing dimension are skipped.
            for (var player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox(),
                    candidate -> candidate.isAlive() && !candidate.isSpectator() && !candidate.isChangingDimension())) {
                var dx = player.getX() - getX();
                var dz = player.getZ() - getZ();
                if (Math.abs(player.getY() - getY()) < .52 && dx * dx + dz * dz <= 1.3923999999999999) {
                    AxisWorld.travel(player, this);
                }
            }
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FORMED_AT, -1L);
    }
    /**
     * Nothing is saved here, so after a reload FORMED_AT starts again at its -1 default.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
