/*
 * Stand-in for Minecraft 1.21.1's TextColor, holding only what the mod calls.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A 24-bit RGB text colour. */
public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }
    public static TextColor fromLegacyFormat(ChatFormatting format) { return fromRgb(format.getColor()); }
    public int getValue() { return value; }
}
