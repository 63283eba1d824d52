/*
 * Stand-in for Minecraft 1.21.1's ExperienceOrb, holding only what the mod calls.
 */
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** An experience orb worth some points. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public int getValue() { return value; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { value = tag.getShort("Value"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Value", (short) value); }
}
