/*
 * Stand-in for Minecraft 1.21.1's HolderSet, holding only what the mod calls.
 */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() { return contents().size(); }
    default Holder<T> get(int index) { return contents().get(index); }
    default boolean contains(Holder<T> holder) { return contents().contains(holder); }
    default Stream<Holder<T>> stream() { return contents().stream(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }
}
