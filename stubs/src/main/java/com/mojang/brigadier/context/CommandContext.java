/*
 * Stand-in for Minecraft 1.21.1's CommandContext, holding only what the mod calls.
 */
package com.mojang.brigadier.context;

/** The source running a command and the text it typed. */
public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) { this.source = source; this.input = input; }

    public S getSource() { return source; }
    public String getInput() { return input; }
}
