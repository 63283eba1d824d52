/*
 * Stand-in for Minecraft 1.21.1's Unit, holding only what the mod calls.
 */
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** The single "present" value, e.g. for marker data components. */
public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
