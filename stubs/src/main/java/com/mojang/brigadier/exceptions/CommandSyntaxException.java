/*
 * Stand-in for Minecraft 1.21.1's CommandSyntaxException, holding only what the mod calls.
 */
package com.mojang.brigadier.exceptions;

/** The input is not a known or permitted command. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
