/*
 * Stand-in for Minecraft 1.21.1's ClickEvent, holding only what the mod calls.
 */
package net.minecraft.network.chat;

/** What clicking a piece of chat text does. */
public record ClickEvent(Action action, String value) {
    public Action getAction() { return action; }
    public String getValue() { return value; }

    public enum Action { SUGGEST_COMMAND }
}
