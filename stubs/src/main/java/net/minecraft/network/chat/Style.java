/*
 * Stand-in for Minecraft 1.21.1's Style, holding only what the mod calls.
 */
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

/** An immutable text style: colour, click action and font (null = inherited). */
public record Style(TextColor color, ClickEvent clickEvent, ResourceLocation font) {
    public static final Style EMPTY = new Style(null, null, null);

    public TextColor getColor() { return color; }
    public Style withColor(TextColor c) { return new Style(c, clickEvent, font); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, e, font); }
    public Style withFont(ResourceLocation f) { return new Style(color, clickEvent, f); }
}
