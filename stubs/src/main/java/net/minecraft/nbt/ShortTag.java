/*
 * Stand-in for Minecraft 1.21.1's ShortTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private ShortTag(short value) { super(TAG_SHORT, value); }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }
}
