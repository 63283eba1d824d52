/*
 * Stand-in for Minecraft 1.21.1's MutableComponent, holding only what the mod calls.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    /**
     * Only the format's colour is set here; Minecraft's withStyle also applies formats that have
     * no colour, such as bold.
     */
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.withColor(TextColor.fromLegacyFormat(format))); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(TextColor.fromRgb(rgb))); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    @Override public String toString() { return getString(); }
}
