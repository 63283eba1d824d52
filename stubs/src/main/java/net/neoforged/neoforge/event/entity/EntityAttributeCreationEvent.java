/*
 * Stand-in for NeoForge 21.1's EntityAttributeCreationEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus after registration; mods give their living entity types their attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        if (DefaultAttributes.hasSupplier(type)) throw new IllegalStateException("Duplicate attributes for " + type);
        DefaultAttributes.put(type, supplier);
    }
}
