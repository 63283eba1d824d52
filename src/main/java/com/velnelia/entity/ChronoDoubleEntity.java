/*
 * A time double of a player, drawn by ChronoDoubleRenderer with its owner's own player model.
 * Owner, side and casting palette are synced. Without a palette it is the owner's persistent
 * double, which the renderer keeps at the owner's side. With a palette it is a spellbook echo set
 * up by configureBookEcho: EpochBookCasting moves and turns it while the spell is channelled, it
 * lives for the lifetime it was given, finishBookCast cuts what is left down to the short fade,
 * and it disappears at once if its owner leaves the level. Book echoes are never saved.
 */
package com.velnelia.entity;

import com.velnelia.item.EpochPalette;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A player's time double: a persistent companion or a short spellbook echo. */
public final class ChronoDoubleEntity extends Entity {
    /** Ticks a book echo stays after its cast has finished. */
    private static final int FADE_TICKS = 8;

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(ChronoDoubleEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** EpochPalette id; 0 means the plain double. */
    private static final EntityDataAccessor<Integer> PALETTE =
            SynchedEntityData.defineId(ChronoDoubleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEFT_SIDE =
            SynchedEntityData.defineId(ChronoDoubleEntity.class, EntityDataSerializers.BOOLEAN);

    /** Ticks a book echo has left; -1 for a double without a time limit. */
    private int remaining = -1;

    public ChronoDoubleEntity(EntityType<? extends ChronoDoubleEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    /** The casting palette of a book echo; null for the plain double. */
    public EpochPalette epochPalette() {
        return EpochPalette.byId(entityData.get(PALETTE));
    }

    /** Whether it stands on its owner's left. */
    public boolean isLeftSide() {
        return entityData.get(LEFT_SIDE);
    }

    /**
     * Makes this a book echo of the owner; like the book's default placement, a gold echo stands
     * on the left and a blue one on the right.
     */
    public void configureBookEcho(ServerPlayer owner, EpochPalette palette, int lifetimeTicks) {
        entityData.set(OWNER, Optional.of(owner.getUUID()));
        entityData.set(PALETTE, palette.id());
        entityData.set(LEFT_SIDE, palette == EpochPalette.GOLD);
        remaining = lifetimeTicks;
    }

    /** Faces the double the way its owner faces. */
    public void setAnchorRotation(float yaw, float pitch) {
        setYRot(yaw);
        setXRot(pitch);
    }

    /** Ends a channelled echo: only the fade is left. */
    public void finishBookCast() {
        remaining = remaining < 0 ? FADE_TICKS : Math.min(remaining, FADE_TICKS);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        UUID owner = getOwnerUUID();
        if (owner != null && epochPalette() != null && level.getPlayerByUUID(owner) == null
                || remaining >= 0 && --remaining <= 0) {
            discard();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return epochPalette() == null && super.shouldBeSaved();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty()).define(PALETTE, 0).define(LEFT_SIDE, true);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        UUID owner = getOwnerUUID();
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("LeftSide", isLeftSide());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        entityData.set(LEFT_SIDE, tag.getBoolean("LeftSide"));
    }
}
