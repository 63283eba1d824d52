/*
 * Decides, when the mixin config loads, which horizon-rendering mixins apply. onLoad looks for the
 * class files of the level-renderer mixins of Sodium and its forks, and for six exact Sodium
 * method signatures, then stores two flags. shouldApplyMixin answers later from those flags, so
 * onLoad must run before any query. Class files are found through NeoForge's LoadingModList when
 * it can be reached reflectively, otherwise through this class's loader and then the thread
 * context loader. ASM parses them only for their structure.
 */
package com.velnelia.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Chooses between the vanilla and Sodium horizon mixins. Sodium and its forks are detected by
 * reading class files with ASM, first from the NeoForge mod list and then from the class loaders,
 * without loading the classes themselves.
 */
public final class VelneliaMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("Velnelia/MixinPlugin");

    private static final String VANILLA_HORIZON_MIXIN =
            "com.velnelia.mixin.GridHorizonTerrainMixin";
    private static final String SODIUM_MANAGER_MIXIN =
            "com.velnelia.mixin.SodiumRenderSectionManagerMixin";
    private static final String SODIUM_COLLECTOR_MIXIN =
            "com.velnelia.mixin.SodiumSectionCollectorMixin";

    /**
     * Either handle may stay null, and readFromModList needs both of them.
     */
    private static final MethodHandle MOD_LIST_GET;
    private static final MethodHandle MOD_LIST_FIND_RESOURCE;

    static {
        MethodHandle getHandle = null;
        MethodHandle findHandle = null;
        try {
            // The class is looked up by name and not initialised, so this class holds no
            // compile-time reference to it.
            Class<?> modListClass = Class.forName(
                    "net.neoforged.fml.loading.LoadingModList",
                    false,
                    VelneliaMixinPlugin.class.getClassLoader());
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            getHandle = lookup.findStatic(modListClass, "get",
                    MethodType.methodType(modListClass))
                    .asType(MethodType.methodType(Object.class));
            findHandle = lookup.findVirtual(modListClass, "findResource",
                    MethodType.methodType(Path.class, String.class))
                    .asType(MethodType.methodType(Path.class, Object.class, String.class));
        } catch (Throwable ignored) {
            // Without the mod list, lookups fall back to the class loaders.
        }
        MOD_LIST_GET = getHandle;
        MOD_LIST_FIND_RESOURCE = findHandle;
    }

    /**
     * Both fields are set only in onLoad and read in shouldApplyMixin. They default to false,
     * which would let the vanilla horizon mixin apply and the Sodium ones not.
     */
    private boolean chunkLayerReplaced;
    private boolean sodiumHorizonSupported;

    @Override
    public void onLoad(String mixinPackage) {
        boolean sodiumLevelMixin =
                hasClass("net.caffeinemc.mods.sodium.mixin.core.render.world.LevelRendererMixin");
        boolean forkLevelMixin =
                hasClass("org.embeddedt.embeddium.impl.mixin.core.render.world.WorldRendererMixin")
                        || hasClass("org.embeddedt.embeddium.impl.mixin.core.render.world.LevelRendererMixin")
                        || hasClass("me.jellysquid.mods.sodium.mixin.core.render.world.LevelRendererMixin");

        // Any detected level-renderer mixin, whether from Sodium or a fork, counts as a replaced
        // chunk layer.
        chunkLayerReplaced = sodiumLevelMixin || forkLevelMixin;
        // Support needs the main Sodium package plus all six hook targets. A fork alone always
        // gives false, and then no horizon mixin applies at all.
        sodiumHorizonSupported = sodiumLevelMixin && checkSodiumHorizonTargets();

        if (chunkLayerReplaced && !sodiumHorizonSupported) {
            LOGGER.warn("Detected a chunk renderer replacement without supported Sodium SectionCollector hooks; skipping GridHorizonTerrainMixin to avoid startup crash.");
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Returns null, so no refmap is named here.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // No replacement gives the vanilla mixin only. Sodium with all its targets gives the two
        // Sodium mixins only. A fork, or Sodium missing a target, gives none of them.
        if (VANILLA_HORIZON_MIXIN.equals(mixinClassName)) {
            return !chunkLayerReplaced;
        }
        if (SODIUM_MANAGER_MIXIN.equals(mixinClassName) || SODIUM_COLLECTOR_MIXIN.equals(mixinClassName)) {
            return sodiumHorizonSupported;
        }
        // Mixins not named above always apply.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Names and descriptors must match exactly, so a renamed method or a changed signature turns
     * the Sodium hooks off. Each hasMethod call reads its class file again, and the && chain stops
     * at the first miss.
     */
    private static boolean checkSodiumHorizonTargets() {
        return hasMethod("net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", "prepareFrame",
                "(Lorg/joml/Vector3dc;)V")
                && hasMethod("net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", "markGraphDirty",
                        "()V")
                && hasMethod("net.caffeinemc.mods.sodium.client.render.chunk.lists.SectionCollector", "visit",
                        "(Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSection;I)V")
                && hasMethod("net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", "getOriginX", "()I")
                && hasMethod("net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", "getOriginY", "()I")
                && hasMethod("net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", "getOriginZ", "()I");
    }

    private static boolean hasClass(String className) {
        return classNode(className) != null;
    }

    /**
     * Only methods declared in that class file count; inherited methods are not seen.
     */
    private static boolean hasMethod(String className, String methodName, String descriptor) {
        ClassNode node = classNode(className);
        if (node == null || node.methods == null) {
            return false;
        }
        for (MethodNode method : node.methods) {
            if (methodName.equals(method.name) && descriptor.equals(method.desc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lookup order is the mod list, then this class's loader, then the context loader. The context
     * loader is skipped when it is null or the same object as the own loader, since reading it
     * would repeat a lookup that already failed.
     */
    private static ClassNode classNode(String className) {
        String resourcePath = className.replace('.', '/') + ".class";
        ClassNode fromMods = readFromModList(resourcePath);
        if (fromMods != null) {
            return fromMods;
        }

        ClassLoader ownLoader = VelneliaMixinPlugin.class.getClassLoader();
        ClassNode fromOwn = readFromClassLoader(ownLoader, resourcePath);
        if (fromOwn != null) {
            return fromOwn;
        }

        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null && contextLoader != ownLoader) {
            return readFromClassLoader(contextLoader, resourcePath);
        }
        return null;
    }

    private static ClassNode readFromModList(String resourcePath) {
        if (MOD_LIST_GET == null || MOD_LIST_FIND_RESOURCE == null) {
            return null;
        }
        try {
            // invokeExact needs the call site to match the asType shapes exactly, and the Object
            // and Path casts provide that.
            Object modList = MOD_LIST_GET.invokeExact();
            if (modList == null) {
                return null;
            }
            Path path = (Path) MOD_LIST_FIND_RESOURCE.invokeExact(modList, resourcePath);
            // A missing path, or one that is not a regular file such as a directory, counts as
            // absent.
            if (path == null || !Files.isRegularFile(path)) {
                return null;
            }
            try (InputStream stream = Files.newInputStream(path)) {
                return readClassNode(stream);
            }
        } catch (Throwable error) {
            // Errors other than LinkageError, such as OutOfMemoryError, are rethrown. Exceptions
            // and linkage errors return null, which moves the lookup on to the class loaders.
            if (error instanceof Error fatal && !(fatal instanceof LinkageError)) {
                throw fatal;
            }
            return null;
        }
    }

    private static ClassNode readFromClassLoader(ClassLoader loader, String resourcePath) {
        if (loader == null) {
            return null;
        }
        // getResourceAsStream gives null for a missing resource, and this returns null in turn;
        // try-with-resources accepts a null resource.
        try (InputStream stream = loader.getResourceAsStream(resourcePath)) {
            return stream != null ? readClassNode(stream) : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    private static ClassNode readClassNode(InputStream stream) throws IOException {
        ClassNode node = new ClassNode();
        // Skipping code, debug data and frames keeps only the declarations, such as method names
        // and descriptors, which is all hasMethod looks at. The class is never defined or
        // initialised.
        new ClassReader(stream).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return node;
    }
}
