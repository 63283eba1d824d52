/*
 * Stand-in for Iron's Spells's MagicData, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** An entity's mana, spell cooldowns and current cast. Players get theirs from getPlayerMagicData. */
public class MagicData {
    /**
     * Magic data here lives only in this in-memory map, weakly keyed by entity, so it is never
     * saved with the world and is lost when the entity is unloaded or the game restarts; Iron's
     * Spells keeps it as a data attachment on the entity instead.
     */
    private static final Map<LivingEntity, MagicData> BY_ENTITY = new WeakHashMap<>();

    private final boolean isMob;
    private float mana;
    private final Map<String, Integer> cooldowns = new HashMap<>();
    private SyncedSpellData syncedData;
    private ICastData additionalCastData;
    private String castingSpellId = "";
    private int castingSpellLevel;
    private int castDuration;
    private int castDurationRemaining;
    private CastSource castSource = CastSource.NONE;
    private String castingEquipmentSlot = "";

    public MagicData(boolean isMob) {
        this.isMob = isMob;
    }

    public MagicData() {
        this(false);
    }

    /** The entity's magic data; a spell-casting mob's own, otherwise created on first use with full mana. */
    public static MagicData getPlayerMagicData(LivingEntity entity) {
        if (entity instanceof AbstractSpellCastingMob mob) return mob.getMagicData();
        synchronized (BY_ENTITY) {
            return BY_ENTITY.computeIfAbsent(entity, e -> {
                MagicData data = new MagicData(false);
                AttributeInstance maxMana = e.getAttribute(AttributeRegistry.MAX_MANA);
                data.mana = (float) (maxMana != null ? maxMana.getValue() : AttributeRegistry.MAX_MANA.value().getDefaultValue());
                data.syncedData = new SyncedSpellData(e);
                return data;
            });
        }
    }

    public boolean isMob() { return isMob; }
    public float getMana() { return mana; }
    public void setMana(float mana) { this.mana = mana; }

    public SyncedSpellData getSyncedData() { return syncedData; }
    public void setSyncedData(SyncedSpellData syncedData) { this.syncedData = syncedData; }

    public ICastData getAdditionalCastData() { return additionalCastData; }
    public void setAdditionalCastData(ICastData data) { this.additionalCastData = data; }
    public void resetAdditionalCastData() { this.additionalCastData = null; }

    public boolean isOnCooldown(AbstractSpell spell) { return cooldowns.getOrDefault(spell.getSpellId(), 0) > 0; }
    public void addCooldown(AbstractSpell spell, int ticks) { if (ticks > 0) cooldowns.put(spell.getSpellId(), ticks); }

    /** One tick off every cooldown. */
    public void tickCooldowns() {
        cooldowns.replaceAll((id, ticks) -> ticks - 1);
        cooldowns.values().removeIf(ticks -> ticks <= 0);
    }

    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource castSource, String castingEquipmentSlot) {
        this.castingSpellId = spell.getSpellId();
        this.castingSpellLevel = spellLevel;
        this.castDuration = castDuration;
        this.castDurationRemaining = castDuration;
        this.castSource = castSource;
        this.castingEquipmentSlot = castingEquipmentSlot;
        if (syncedData != null) syncedData.setIsCasting(true, castingSpellId, spellLevel);
    }

    public void resetCastingState() {
        this.castingSpellId = "";
        this.castingSpellLevel = 0;
        this.castDuration = 0;
        this.castDurationRemaining = 0;
        this.castSource = CastSource.NONE;
        this.castingEquipmentSlot = "";
        resetAdditionalCastData();
        if (syncedData != null) syncedData.setIsCasting(false, "", 0);
    }

    public boolean isCasting() { return !castingSpellId.isEmpty(); }
    public String getCastingSpellId() { return castingSpellId; }
    public int getCastingSpellLevel() { return castingSpellLevel; }
    public SpellData getCastingSpell() { return new SpellData(SpellRegistry.getSpell(castingSpellId), castingSpellLevel); }
    public CastSource getCastSource() { return castSource; }
    public String getCastingEquipmentSlot() { return castingEquipmentSlot; }
    public int getCastDuration() { return castDuration; }
    public int getCastDurationRemaining() { return castDurationRemaining; }

    /** One tick of the running cast. */
    public void handleCastDuration() {
        castDurationRemaining--;
    }
}
