/*
 * Stand-in for Minecraft 1.21.1's IntTag, holding only what the mod calls.
 */
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int value) { super(TAG_INT, value); }

    public static IntTag valueOf(int value) { return new IntTag(value); }
}
