/*
 * Stand-in for Iron's Spells's MagicPercentAttribute, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.attribute;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/** A ranged attribute read as a multiplier (1.0 = 100%). */
public class MagicPercentAttribute extends RangedAttribute {
    public MagicPercentAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue, min, max);
    }
}
