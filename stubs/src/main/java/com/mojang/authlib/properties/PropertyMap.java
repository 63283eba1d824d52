/*
 * Stand-in for Minecraft 1.21.1's PropertyMap, holding only what the mod calls.
 */
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Several properties per name. */
public class PropertyMap {
    private final Map<String, List<Property>> values = new LinkedHashMap<>();

    /** The properties with that name (empty when none). */
    public List<Property> get(String name) { return List.copyOf(values.getOrDefault(name, List.of())); }
    public boolean put(String name, Property property) { return values.computeIfAbsent(name, k -> new ArrayList<>()).add(property); }
}
