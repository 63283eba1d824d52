/*
 * Stand-in for GeckoLib's GeoModel, holding only what the mod calls.
 */
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** Names an animatable's geometry, texture and animations; geometry is read from assets/<ns>/<path> on the classpath. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** Called each frame after the controllers ran, to adjust bones by hand. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /** The bones of a .geo.json (an empty model when the file is missing). */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return BAKED.computeIfAbsent(location, GeoModel::bake);
    }

    private static BakedGeoModel bake(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        List<GeoBone> top = new ArrayList<>();
        try (InputStream in = GeoModel.class.getClassLoader().getResourceAsStream(path)) {
            // A missing geometry file gives an empty model in this stub, unlike GeckoLib, which
            // throws when it has no baked model for the location.
            if (in == null) return new BakedGeoModel(top);
            JsonObject geometry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            Map<String, GeoBone> byName = new HashMap<>();
            JsonArray bones = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();
            List<JsonObject> pending = new ArrayList<>();
            bones.forEach(element -> pending.add(element.getAsJsonObject()));
            // Parents may be listed after their children, so bones are placed once their parent exists.
            while (!pending.isEmpty() && pending.removeIf(bone -> place(bone, byName, top))) {
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad GeckoLib geometry " + location, e);
        }
        return new BakedGeoModel(top);
    }

    private static boolean place(JsonObject json, Map<String, GeoBone> byName, List<GeoBone> top) {
        GeoBone parent = json.has("parent") ? byName.get(json.get("parent").getAsString()) : null;
        if (json.has("parent") && parent == null) return false;
        float[] pivot = triple(json.get("pivot"));
        float[] rotation = triple(json.get("rotation"));
        // Only bone names, pivots and rotations are read here, and cubes and other bone data are
        // skipped, unlike GeckoLib, which bakes them into the model.
        GeoBone bone = new GeoBone(parent, json.get("name").getAsString(), pivot[0], pivot[1], pivot[2],
                (float) Math.toRadians(rotation[0]), (float) Math.toRadians(rotation[1]), (float) Math.toRadians(rotation[2]));
        byName.put(bone.getName(), bone);
        (parent == null ? top : parent.getChildBones()).add(bone);
        return true;
    }

    private static float[] triple(JsonElement element) {
        if (element == null) return new float[3];
        JsonArray array = element.getAsJsonArray();
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }
}
