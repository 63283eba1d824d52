/*
 * Asks Iris, or Oculus, which ships the same API, through method handles found by class name
 * whether a shader pack is in use and whether its shadow pass is being drawn. The static
 * initialiser resolves both queries once, bound to the API instance. Without either mod, and after
 * any failure, both answers are false, so the mod's own shaders and effects stay on.
 */
package com.velnelia.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Optional shader-pack integration kept behind a name-only reflective boundary. */
public final class ShaderPackCompat {
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";
    private static final System.Logger LOGGER = System.getLogger("Velnelia/ShaderPackCompat");

    /** Both take no argument and return a boolean; null when no shader-pack mod is present. */
    private static final MethodHandle PACK_IN_USE;
    private static final MethodHandle SHADOW_PASS;

    private static boolean failed;

    static {
        MethodHandle inUse = null;
        MethodHandle shadow = null;
        try {
            Class<?> api = Class.forName(IRIS_API, false, ShaderPackCompat.class.getClassLoader());
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Object instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api)).invoke();
            MethodType query = MethodType.methodType(boolean.class);
            inUse = lookup.findVirtual(api, "isShaderPackInUse", query).bindTo(instance);
            shadow = lookup.findVirtual(api, "isRenderingShadowPass", query).bindTo(instance);
        } catch (ClassNotFoundException absent) {
            // No shader-pack mod installed.
        } catch (Throwable drift) {
            fail(drift);
        }
        PACK_IN_USE = inUse;
        SHADOW_PASS = shadow;
    }

    private ShaderPackCompat() {
    }

    /** Whether a shader pack replaces the vanilla pipeline, so custom shaders should step aside. */
    public static boolean isShaderPackActive() {
        return ask(PACK_IN_USE);
    }

    /** Whether the frame being drawn is the shader pack's shadow map. */
    public static boolean isShadowPass() {
        return ask(SHADOW_PASS);
    }

    private static boolean ask(MethodHandle query) {
        if (query == null || failed) {
            return false;
        }
        try {
            return (boolean) query.invokeExact();
        } catch (Throwable odd) {
            fail(odd);
            return false;
        }
    }

    private static void fail(Throwable cause) {
        // Errors other than LinkageError are rethrown; every other cause disables the integration,
        // with one warning.
        if (cause instanceof Error error && !(error instanceof LinkageError)) {
            throw error;
        }
        if (!failed) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Cannot query the shader-pack API; treating shader packs as inactive", cause);
        }
        failed = true;
    }
}
