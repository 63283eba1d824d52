/*
 * Stand-in for Minecraft 1.21.1's Decoder, holding only what the mod calls.
 */
package com.mojang.serialization;

public interface Decoder<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.getOps(), input.getValue()); }
}
