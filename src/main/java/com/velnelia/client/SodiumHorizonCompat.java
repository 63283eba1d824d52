/*
 * Decides whether a Sodium render section lies inside a HorizonBounds by reading its integer
 * origin through method handles found by class name, and clears the low flag bit of sections
 * outside it. The static initialiser resolves the three getters once. filterSectionFlags delegates
 * to sectionInHorizon, which calls the getters and passes the coordinates to containsSection. A
 * shared failed flag, set by fail, turns every later query into "inside", so sections default to
 * visible.
 */
package com.velnelia.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Optional Sodium integration kept behind a name-only reflective boundary.
 *
 * <p>Handles are resolved once during class initialisation; runtime code only checks flags and
 * invokes the resolved handles. Anything unavailable or failing treats the section as inside the
 * horizon, so it stays visible.
 */
public final class SodiumHorizonCompat {
    private static final String RENDER_SECTION = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSection";
    private static final System.Logger LOGGER = System.getLogger("Velnelia/SodiumHorizonCompat");

    private static final MethodHandle ORIGIN_X;
    private static final MethodHandle ORIGIN_Y;
    private static final MethodHandle ORIGIN_Z;

    private static boolean failed;

    static {
        MethodHandle originX = null;
        MethodHandle originY = null;
        MethodHandle originZ = null;
        try {
            Class<?> section = Class.forName(RENDER_SECTION, false, SodiumHorizonCompat.class.getClassLoader());
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodType origin = MethodType.methodType(int.class);
            // The receiver is erased to Object so invokeExact can take an untyped section; a
            // section of another class then throws at call time and is routed through fail.
            MethodType erased = MethodType.methodType(int.class, Object.class);
            originX = lookup.findVirtual(section, "getOriginX", origin).asType(erased);
            originY = lookup.findVirtual(section, "getOriginY", origin).asType(erased);
            originZ = lookup.findVirtual(section, "getOriginZ", origin).asType(erased);
        } catch (ClassNotFoundException absent) {
            // Sodium not installed.
        } catch (ReflectiveOperationException | LinkageError drift) {
            fail(drift);
        }
        // All three stay null when the class is absent; after a partial resolution failed is
        // already set, which is why callers test only ORIGIN_X.
        ORIGIN_X = originX;
        ORIGIN_Y = originY;
        ORIGIN_Z = originZ;
    }

    private SodiumHorizonCompat() {
    }

    /**
     * Removes the lowest flag bit only when the section lies beyond the horizon. Every other bit
     * is preserved.
     */
    public static int filterSectionFlags(HorizonBounds horizon, Object section, int flags) {
        // Sections whose low bit is already clear skip the lookup; e.g. flags 0b101 outside the
        // horizon become 0b100.
        if ((flags & 1) == 0 || horizon == null || sectionInHorizon(horizon, section)) {
            return flags;
        }

        return flags & ~1;
    }

    public static boolean sectionInHorizon(HorizonBounds horizon, Object section) {
        if (horizon == null || section == null || failed || ORIGIN_X == null) {
            return true;
        }

        try {
            // The (int) cast makes the call-site type match the erased (Object)int handle exactly,
            // as invokeExact requires.
            int x = (int) ORIGIN_X.invokeExact(section);
            int y = (int) ORIGIN_Y.invokeExact(section);
            int z = (int) ORIGIN_Z.invokeExact(section);
            return horizon.containsSection(x, y, z);
        } catch (Throwable odd) {
            fail(odd);
            return true;
        }
    }

    private static void fail(Throwable cause) {
        // Errors other than LinkageError are rethrown; every other cause disables the integration,
        // and the warning is logged only on the first one.
        if (cause instanceof Error error && !(error instanceof LinkageError)) {
            throw error;
        }
        if (!failed) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Cannot query Sodium RenderSection origin; disabling Sodium horizon terrain culling", cause);
        }
        failed = true;
    }
}
