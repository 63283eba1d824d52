/*
 * Stand-in for Minecraft 1.21.1's LiteralArgumentBuilder, holding only what the mod calls.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/** Builds a node matched by one literal word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }
    @Override public CommandNode<S> build() {
        CommandNode<S> node = new CommandNode<>(literal, command, requirement);
        arguments.forEach(node::addChild);
        return node;
    }
}
