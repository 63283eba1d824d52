/*
 * Stand-in for Minecraft 1.21.1's Dynamic, holding only what the mod calls.
 */
package com.mojang.serialization;

/** A serialized value together with the ops that read it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value; }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }
}
