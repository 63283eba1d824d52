/*
 * Stand-in for Minecraft 1.21.1's EntityDataSerializer, holding only what the mod calls.
 */
package net.minecraft.network.syncher;

/** The kind of a synched data value; the stand-in sends nothing over a network, so it only names the type. */
public interface EntityDataSerializer<T> {
    static <T> EntityDataSerializer<T> of() { return new EntityDataSerializer<>() {}; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}
