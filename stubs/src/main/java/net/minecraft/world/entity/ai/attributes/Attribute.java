/*
 * Stand-in for Minecraft 1.21.1's Attribute, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    /**
     * Stored but never read in this stub; Minecraft's Attribute reports it through
     * isClientSyncable().
     */
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
    public double sanitizeValue(double value) { return value; }
}
