/*
 * Stand-in for Minecraft 1.21.1's ShaderInstance, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Reads the program definition {@code <ns>:shaders/core/<path>.json} for its uniforms and keeps the
 * values the mod sets on them; nothing is compiled.
 */
public class ShaderInstance {
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        ResourceLocation program = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "shaders/core/" + location.getPath() + ".json");
        try (InputStream in = provider.open(program)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("uniforms")) {
                for (JsonElement entry : json.getAsJsonArray("uniforms")) {
                    JsonObject uniform = entry.getAsJsonObject();
                    Uniform u = new Uniform(uniform.get("name").getAsString());
                    if (uniform.has("values")) {
                        var values = uniform.getAsJsonArray("values");
                        float[] floats = new float[values.size()];
                        for (int i = 0; i < floats.length; i++) floats[i] = values.get(i).getAsFloat();
                        u.set(floats);
                    }
                    uniforms.put(u.getName(), u);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader program " + program, e);
        }
    }

    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    /** A uniform the program does not declare gets a detached one, so setting it changes nothing. */
    public Uniform safeGetUniform(String name) {
        Uniform uniform = uniforms.get(name);
        return uniform != null ? uniform : new Uniform(name);
    }
}
