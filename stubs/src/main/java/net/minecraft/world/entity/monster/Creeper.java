/*
 * Stand-in for Minecraft 1.21.1's Creeper, holding only what the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Swells while its swell direction is positive and explodes (radius 3) once fully swollen. */
public class Creeper extends Monster {
    private int swell, swellDir = -1, maxSwell = 30, explosionRadius = 3;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() { return createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int dir) { swellDir = dir; }

    @Override public void tick() {
        if (isAlive()) {
            swell = Math.max(0, swell + swellDir);
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    private void explodeCreeper() {
        if (level().isClientSide) return;
        // This stub has no charged doubling of the radius and no lingering effect cloud, both of
        // which Minecraft's creeper explosion adds.
        level().explode(this, getX(), getY(), getZ(), explosionRadius, Level.ExplosionInteraction.MOB);
        discard();
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Omits the powered and ignited flags, which Minecraft also saves.
        tag.putShort("Fuse", (short) maxSwell);
        tag.putByte("ExplosionRadius", (byte) explosionRadius);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Fuse")) maxSwell = tag.getShort("Fuse");
        if (tag.contains("ExplosionRadius")) explosionRadius = tag.getByte("ExplosionRadius");
    }
}
