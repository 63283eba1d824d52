/*
 * Keeps one cast context per thread, so code deep inside a spell can read the active palette and
 * its owner's offset without passing them down. Calls to cast can nest, and palette or offset read
 * whatever scope is innermost.
 */
package com.velnelia.item;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Thread-local scope holding the palette, owner and offset of the spell cast
 * currently running on this thread.
 */
public final class EpochSpellScope {
    private record Cast(EpochPalette palette, ServerPlayer owner, Vec3 offset) {}

    private static final ThreadLocal<Cast> ACTIVE = new ThreadLocal<>();

    private EpochSpellScope() {}

    public static EpochPalette palette() {
        Cast cast = ACTIVE.get();
        return cast == null ? null : cast.palette();
    }

    public static Vec3 offset(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return Vec3.ZERO;
        Cast cast = ACTIVE.get();
        // Only the cast's owner gets the offset. Other players, non-players and any code outside a
        // cast get zero.
        return cast != null && cast.owner() == entity ? cast.offset() : Vec3.ZERO;
    }

    public static void particles(EpochPalette palette, Runnable action) {
        // A null palette skips opening a scope, so any enclosing cast stays visible to the action.
        if (palette == null) { action.run(); return; }
        cast(palette, null, Vec3.ZERO, () -> { action.run(); return null; });
    }

    /** Runs the action with the given cast active, then restores the previous one. */
    public static <T> T cast(EpochPalette palette, ServerPlayer owner, Vec3 offset,
            Supplier<T> action) {
        Cast previous = ACTIVE.get();
        ACTIVE.set(new Cast(palette, owner, offset));
        try { return action.get(); }
        finally {
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        }
    }
}
