/*
 * Stand-in for Minecraft 1.21.1's ChatFormatting, holding only what the mod calls.
 */
package net.minecraft;

/** The chat colours the mod and its host use, with their RGB values. */
public enum ChatFormatting {
    AQUA(0x55FFFF), GOLD(0xFFAA00), LIGHT_PURPLE(0xFF55FF), WHITE(0xFFFFFF), YELLOW(0xFFFF55);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    public Integer getColor() { return color; }
}
