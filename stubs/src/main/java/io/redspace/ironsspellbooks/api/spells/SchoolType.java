/*
 * Stand-in for Iron's Spells's SchoolType, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import org.joml.Vector3f;

public class SchoolType {
    private final ResourceLocation id;
    private final TagKey<Item> focus;
    private final Component displayName;
    private final Holder<Attribute> powerAttribute;
    private final Holder<Attribute> resistanceAttribute;
    private final Holder<SoundEvent> castSound;
    private final ResourceKey<DamageType> damageType;

    public SchoolType(ResourceLocation id, TagKey<Item> focus, Component displayName, Holder<Attribute> powerAttribute,
            Holder<Attribute> resistanceAttribute, Holder<SoundEvent> castSound, ResourceKey<DamageType> damageType) {
        this.id = id;
        this.focus = focus;
        this.displayName = displayName;
        this.powerAttribute = powerAttribute;
        this.resistanceAttribute = resistanceAttribute;
        this.castSound = castSound;
        this.damageType = damageType;
    }

    public ResourceLocation getId() { return id; }
    public Component getDisplayName() { return displayName; }
    public Holder<SoundEvent> getCastSound() { return castSound; }
    public ResourceKey<DamageType> getDamageType() { return damageType; }

    /** The entity's value of the school's power attribute (the attribute's default when it has none). */
    public double getPowerFor(LivingEntity entity) {
        return value(entity, powerAttribute);
    }

    public double getResistanceFor(LivingEntity entity) {
        return value(entity, resistanceAttribute);
    }

    private static double value(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    /** The display name's colour as RGB in 0..1, white when it has none. */
    public Vector3f getTargetingColor() {
        TextColor color = displayName.getStyle().getColor();
        int rgb = color == null ? 0xFFFFFF : color.getValue();
        return new Vector3f((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }
}
