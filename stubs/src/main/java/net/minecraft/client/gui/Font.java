/*
 * Stand-in for Minecraft 1.21.1's Font, holding only what the mod calls.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** No font files are loaded: every glyph advances 6 pixels, the advance of most default-font glyphs. */
public class Font {
    public int width(Component text) {
        String s = text.getString();
        return s.codePointCount(0, s.length()) * 6;
    }
}
