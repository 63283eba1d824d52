/*
 * Answers whether an entity id is frozen on the client from two sources: an explicit id set
 * toggled by setFrozen, and per-id expiry game times written by setBoxed. isFrozen consults both.
 * Every boxed read or write first passes through currentBoxLevel, which empties the boxed map
 * whenever the client level instance changes.
 */
package com.velnelia.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side set of entity ids currently under temporal stasis.
 *
 * Two mechanisms coexist. A fully time-stopped entity is tracked by a plain id set. A *boxed*
 * entity is tracked by the gametime its freeze expires, so the box needs no explicit clear: it
 * lapses on its own, and a later refresh simply overwrites the expiry.
 */
public final class TemporalStasisClientState {
    /** Ids present only while frozen. */
    private static final Set<Integer> FROZEN = Collections.synchronizedSet(new HashSet<>());
    /**
     * Values are the last game time at which an id still counts as boxed; unlike FROZEN this map
     * is not synchronised.
     */
    private static final Map<Integer, Long> BOXED = new HashMap<>();
    /** Gametime grace past a boxed entity's known freeze end. */
    private static final long BOX_LINGER = 10L;
    private static ClientLevel boxLevel;

    private TemporalStasisClientState() {
    }

    public static void setFrozen(int id, boolean frozen) {
        if (frozen) {
            FROZEN.add(id);
        } else {
            FROZEN.remove(id);
        }
    }

    public static boolean isFrozen(int id) {
        return FROZEN.contains(id) || isBoxed(id);
    }

    /** The boxed map is bound to one level: a freeze stamped in one world must never be read
     *  as live in another. Clearing on a level change also stops an idle map from growing. */
    private static ClientLevel currentBoxLevel() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != boxLevel) {
            BOXED.clear();
            boxLevel = level;
        }
        return level;
    }

    /** Records (or clears, when {@code ticks <= 0}) a box freeze ending {@code ticks} from now. */
    public static void setBoxed(int id, int ticks) {
        ClientLevel level = currentBoxLevel();
        if (level != null && ticks > 0) {
            long now = level.getGameTime();
            // Expired entries are pruned on each write, so the map holds only live boxes. Example:
            // now 100, ticks 20 stores 130, live through game time 130.
            BOXED.values().removeIf(until -> until < now);
            BOXED.put(id, now + ticks + BOX_LINGER);
        } else {
            // A null level or non-positive ticks removes the entry.
            BOXED.remove(id);
        }
    }

    public static boolean isBoxed(int id) {
        ClientLevel level = currentBoxLevel();
        // An absent id yields Long.MIN_VALUE, so the comparison fails; a stored time counts
        // inclusively.
        return level != null && BOXED.getOrDefault(id, Long.MIN_VALUE) >= level.getGameTime();
    }

    public static List<Integer> snapshotIds() {
        // Copies only the explicit set; boxed ids are not included.
        return new ArrayList<>(FROZEN);
    }

    public static void clear() {
        FROZEN.clear();
        BOXED.clear();
        // A null boxLevel makes the next boxed access rebind to whatever level is current.
        boxLevel = null;
    }
}
