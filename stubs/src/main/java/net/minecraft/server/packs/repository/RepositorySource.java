/*
 * Stand-in for Minecraft 1.21.1's RepositorySource, holding only what the mod calls.
 */
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Finds packs and hands each to the consumer. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
