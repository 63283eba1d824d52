/*
 * Stand-in for Minecraft 1.21.1's AbstractArrow, holding only what the mod calls.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An arrow: base damage, whether it can be picked up, and whether it is stuck in the ground. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public void setBaseDamage(double damage) { baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Math.clamp(tag.getByte("pickup"), 0, Pickup.values().length - 1)];
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
