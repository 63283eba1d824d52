/*
 * Stand-in for Minecraft 1.21.1's Property, holding only what the mod calls.
 */
package com.mojang.authlib.properties;

/** A named profile value, optionally signed. */
public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }

    public boolean hasSignature() { return signature != null; }
}
