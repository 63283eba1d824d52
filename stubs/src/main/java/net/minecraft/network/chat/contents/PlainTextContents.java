/*
 * Stand-in for Minecraft 1.21.1's PlainTextContents, holding only what the mod calls.
 */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
}
