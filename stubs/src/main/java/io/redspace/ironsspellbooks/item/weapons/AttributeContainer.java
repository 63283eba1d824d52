/*
 * Stand-in for Iron's Spells's AttributeContainer, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.item.weapons;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** An extra attribute bonus a weapon tier gives while held. */
public record AttributeContainer(Holder<Attribute> attribute, double value, AttributeModifier.Operation operation) {
    public AttributeModifier createModifier(ResourceLocation id) {
        return new AttributeModifier(id, value, operation);
    }
}
