/*
 * Stand-in for NeoForge 21.1's ItemAbility, holding only what the mod calls.
 */
package net.neoforged.neoforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named action an item may be able to perform (interned by name). */
public final class ItemAbility {
    private static final Map<String, ItemAbility> ALL = new ConcurrentHashMap<>();
    private final String name;

    private ItemAbility(String name) {
        this.name = name;
    }

    public static ItemAbility get(String name) {
        return ALL.computeIfAbsent(name, ItemAbility::new);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "ItemAbility[" + name + "]";
    }
}
