/*
 * Stand-in for Minecraft 1.21.1's PackResources, holding only what the mod calls.
 */
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** The files of one resource or data pack. A null supplier means the file is absent. */
public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... path);

    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /** Reports each resource of the namespace under the path prefix. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
