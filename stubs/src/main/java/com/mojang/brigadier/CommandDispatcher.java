/*
 * Stand-in for Minecraft 1.21.1's CommandDispatcher, holding only what the mod calls.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** The command tree. Input is a space-separated path of literal words. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Follows the words (a leading '/' is ignored) and runs the command of the node reached. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String text = input.startsWith("/") ? input.substring(1) : input;
        CommandNode<S> node = root;
        for (String word : text.trim().split(" +")) {
            CommandNode<S> next = node.getChild(word);
            if (next == null || !next.canUse(source)) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, text));
    }
}
