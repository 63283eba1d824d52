/*
 * Stand-in for Minecraft 1.21.1's LongTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private LongTag(long value) { super(TAG_LONG, value); }

    public static LongTag valueOf(long value) { return new LongTag(value); }
}
