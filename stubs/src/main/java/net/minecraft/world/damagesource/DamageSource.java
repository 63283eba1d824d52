/*
 * Stand-in for Minecraft 1.21.1's DamageSource, holding only what the mod calls.
 */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A damage type with the entity that dealt it directly, the entity responsible, and a position. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity, causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }
    public Vec3 getSourcePosition() {
        return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null;
    }
    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }

    /**
     * Simpler than the game, which names the direct entity when no causing entity is set, uses the
     * kill-credit entity with a ".player" key, and names a custom-named held item with an ".item"
     * key.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + getMsgId();
        return causingEntity == null ? Component.translatable(key, victim.getDisplayName())
                : Component.translatable(key, victim.getDisplayName(), causingEntity.getDisplayName());
    }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
