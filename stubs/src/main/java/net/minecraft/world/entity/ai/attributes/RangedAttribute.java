/*
 * Stand-in for Minecraft 1.21.1's RangedAttribute, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

/** An attribute whose value is clamped to [min, max]. */
public class RangedAttribute extends Attribute {
    private final double minValue, maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue); }
}
