/*
 * Stand-in for Minecraft 1.21.1's ByteTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private ByteTag(byte value) { super(TAG_BYTE, value); }

    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
}
