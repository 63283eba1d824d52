/*
 * Stand-in for Minecraft 1.21.1's ResourceLocation, holding only what the mod calls.
 */
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A namespaced id "namespace:path"; namespace defaults to "minecraft". */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    /**
     * Decoding an invalid id throws IllegalArgumentException in this stub, where Minecraft's codec
     * returns an error result instead.
     */
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString);
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC =
            ByteBufCodecs.STRING_UTF8.map(ResourceLocation::parse, ResourceLocation::toString);

    private final String namespace, path;

    private ResourceLocation(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        ResourceLocation id = tryBuild(namespace, path);
        // Invalid ids throw IllegalArgumentException here and in parse, where Minecraft throws its
        // ResourceLocationException.
        if (id == null) throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        return id;
    }
    public static ResourceLocation withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }
    public static ResourceLocation parse(String text) {
        ResourceLocation id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Invalid resource location: " + text);
        return id;
    }
    /** Null when the text is not a valid id. */
    public static ResourceLocation tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        return colon < 0 ? tryBuild(DEFAULT_NAMESPACE, text)
                : tryBuild(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }
    private static ResourceLocation tryBuild(String namespace, String path) {
        return valid(namespace, false) && valid(path, true) ? new ResourceLocation(namespace, path) : null;
    }
    private static boolean valid(String s, boolean path) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
