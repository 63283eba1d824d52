/*
 * Marks, for the length of a borrowed player render, that a chrono double is being drawn and with
 * which Epoch palette, null meaning the default look. begin and end nest; the innermost double
 * wins, and end must run in a finally block.
 */
package com.velnelia.client;

import com.velnelia.item.EpochPalette;

import java.util.ArrayDeque;
import java.util.Optional;

public final class ChronoDoubleTint {
    private static final ArrayDeque<Optional<EpochPalette>> DRAWING = new ArrayDeque<>();

    private ChronoDoubleTint() {
    }

    public static void begin(EpochPalette palette) {
        DRAWING.push(Optional.ofNullable(palette));
    }

    public static void end() {
        DRAWING.poll();
    }
}
