/*
 * Stand-in for Minecraft 1.21.1's ComponentContents, holding only what the mod calls.
 */
package net.minecraft.network.chat;

/** What a component shows before its style and siblings. */
public interface ComponentContents {
    String text();
}
