/*
 * Stand-in for Minecraft 1.21.1's Encoder, holding only what the mod calls.
 */
package com.mojang.serialization;

public interface Encoder<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
