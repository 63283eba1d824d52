/*
 * Stand-in for Minecraft 1.21.1's DynamicOps, holding only what the mod calls.
 */
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/**
 * Builds and reads one serialized format (NBT tags, JSON elements). Maps are keyed by strings.
 * createNumeric keeps the number's kind (Integer, Long, Float, Double, Byte) where the format can.
 */
public interface DynamicOps<T> {
    T createNumeric(Number value);
    T createBoolean(boolean value);
    T createString(String value);
    T createList(List<T> values);
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    /** The same value in another format (maps, lists, strings, numbers, booleans). */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        var map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> values = new java.util.LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> values.put(k, convertTo(out, v)));
            return out.createMap(values);
        }
        var list = getList(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().stream().map(v -> convertTo(out, v)).toList());
        var string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        var number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        return out.createBoolean(getBooleanValue(input).getOrThrow());
    }
}
