/*
 * Stand-in for Minecraft 1.21.1's DoubleTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private DoubleTag(double value) { super(TAG_DOUBLE, value); }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
}
