/*
 * Stand-in for Minecraft 1.21.1's JsonOps, holding only what the mod calls.
 */
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Codecs to and from gson trees. */
public class JsonOps implements DynamicOps<JsonElement> {
    /**
     * Keeps the inherited convertTo, which throws on a JsonNull; the library's JsonOps turns
     * JsonNull into the target format's empty value.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
    @Override public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }
    @Override public JsonElement createString(String s) { return new JsonPrimitive(s); }
    @Override public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
    @Override public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    /**
     * Booleans fail here, whereas the library's JsonOps reads true as 1 and false as 0.
     */
    @Override public DataResult<Number> getNumberValue(JsonElement e) {
        return e instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber()) : DataResult.error(() -> "Not a number: " + e);
    }
    @Override public DataResult<Boolean> getBooleanValue(JsonElement e) {
        return e instanceof JsonPrimitive p && p.isBoolean() ? DataResult.success(p.getAsBoolean()) : getNumberValue(e).map(n -> n.byteValue() != 0);
    }
    @Override public DataResult<String> getStringValue(JsonElement e) {
        return e instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + e);
    }
    @Override public DataResult<List<JsonElement>> getList(JsonElement e) {
        if (!(e instanceof JsonArray a)) return DataResult.error(() -> "Not a list: " + e);
        List<JsonElement> out = new ArrayList<>();
        a.forEach(out::add);
        return DataResult.success(out);
    }
    @Override public DataResult<Map<String, JsonElement>> getMap(JsonElement e) {
        if (!(e instanceof JsonObject o)) return DataResult.error(() -> "Not an object: " + e);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        o.entrySet().forEach(en -> out.put(en.getKey(), en.getValue()));
        return DataResult.success(out);
    }
}
