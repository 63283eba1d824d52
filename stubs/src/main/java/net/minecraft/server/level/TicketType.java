/*
 * Stand-in for Minecraft 1.21.1's TicketType, holding only what the mod calls.
 */
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket; a positive timeout makes its tickets expire after that many ticks. */
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
