/*
 * Stand-in for Minecraft 1.21.1's Component, holding only what the mod calls.
 */
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Chat text: contents, a style and appended siblings. */
public interface Component {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();

    /** The plain text: the contents (translation keys stay keys, there is no language) then each sibling. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }
    default MutableComponent copy() {
        MutableComponent out = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(s -> out.append(s.copy()));
        return out;
    }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }
}
