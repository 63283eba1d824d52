/*
 * Stand-in for Iron's Spells's SyncedSpellData, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.capabilities.magic;

import net.minecraft.world.entity.LivingEntity;

/** The part of an entity's magic state that clients see: whether and what it is casting. */
public class SyncedSpellData {
    private final int entityId;
    private boolean casting;
    private String castingSpellId = "";
    private int castingSpellLevel;

    public SyncedSpellData(LivingEntity entity) {
        this.entityId = entity == null ? -1 : entity.getId();
    }

    public void setIsCasting(boolean casting, String spellId, int spellLevel) {
        this.casting = casting;
        this.castingSpellId = spellId;
        this.castingSpellLevel = spellLevel;
    }

    public int getEntityId() { return entityId; }
    public boolean isCasting() { return casting; }
    public String getCastingSpellId() { return castingSpellId; }
    public int getCastingSpellLevel() { return castingSpellLevel; }
}
