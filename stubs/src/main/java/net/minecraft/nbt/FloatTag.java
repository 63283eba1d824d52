/*
 * Stand-in for Minecraft 1.21.1's FloatTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float value) { super(TAG_FLOAT, value); }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }
}
