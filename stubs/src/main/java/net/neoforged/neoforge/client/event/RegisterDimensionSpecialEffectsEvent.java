/*
 * Stand-in for NeoForge 21.1's RegisterDimensionSpecialEffectsEvent, holding only what the mod calls.
 */
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event filling the map of dimension effects by the "effects" id of a dimension type. */
public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, DimensionSpecialEffects> effects;

    public RegisterDimensionSpecialEffectsEvent(Map<ResourceLocation, DimensionSpecialEffects> effects) {
        this.effects = effects;
    }

    public void register(ResourceLocation dimensionType, DimensionSpecialEffects effects) {
        if (this.effects.putIfAbsent(dimensionType, effects) != null) {
            throw new IllegalStateException("Duplicate dimension special effects for " + dimensionType);
        }
    }
}
