/*
 * Stand-in for Minecraft 1.21.1's TagLoader, holding only what the mod calls.
 */
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Tag contents from data/<tag ns>/tags/<registry>/<tag path>.json on the classpath (all copies
 * merged in classpath order; "replace": true drops earlier ones). The registry folder is the
 * registry id's path, prefixed by its namespace when that is not minecraft. Files are read once;
 * entries ("id", "#tag", {"id": ..., "required": false}) are resolved against the registry on
 * each call, so entries registered later are found.
 */
public class TagLoader {
    private static final Map<String, List<String>> FILES = new ConcurrentHashMap<>();

    public static <T> List<Holder<T>> resolve(Registry<T> registry, TagKey<T> tag) {
        Set<Holder<T>> out = new LinkedHashSet<>();
        collect(registry, tag.location(), out, new java.util.HashSet<>());
        return List.copyOf(out);
    }

    private static <T> void collect(Registry<T> registry, ResourceLocation tag, Set<Holder<T>> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        ResourceLocation reg = registry.key().location();
        String folder = reg.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? reg.getPath() : reg.getNamespace() + "/" + reg.getPath();
        for (String entry : FILES.computeIfAbsent("data/" + tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath() + ".json", TagLoader::read)) {
            ResourceLocation id = ResourceLocation.tryParse(entry.startsWith("#") ? entry.substring(1) : entry);
            if (id == null) continue;
            if (entry.startsWith("#")) collect(registry, id, out, seen);
            else registry.getHolder(ResourceKey.create(registry.key(), id)).ifPresent(out::add);
        }
    }

    private static List<String> read(String path) {
        List<String> entries = new ArrayList<>();
        try {
            for (URL url : Collections.list(TagLoader.class.getClassLoader().getResources(path))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement value : json.getAsJsonArray("values"))
                        entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Reading tag " + path, e);
        }
        return List.copyOf(entries);
    }
}
