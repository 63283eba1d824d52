/*
 * Stand-in for Minecraft 1.21.1's NonNullList, holding only what the mod calls.
 */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list that refuses nulls; withSize makes a fixed-size list filled with a default. */
public class NonNullList<E> extends java.util.AbstractList<E> {
    private final List<E> list;

    protected NonNullList(List<E> list) { this.list = list; }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>()); }
    /** A fixed-size list of the values; the default is what a cleared slot would hold. */
    @SafeVarargs
    public static <E> NonNullList<E> of(E defaultValue, E... values) {
        Objects.requireNonNull(defaultValue);
        for (E v : values) Objects.requireNonNull(v);
        return new NonNullList<>(Arrays.asList(values.clone()));
    }
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] values = new Object[size];
        Arrays.fill(values, Objects.requireNonNull(fill));
        return new NonNullList<>((List<E>) Arrays.asList(values));
    }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
    @Override public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
}
