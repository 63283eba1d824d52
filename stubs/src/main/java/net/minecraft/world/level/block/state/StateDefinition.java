/*
 * Stand-in for Minecraft 1.21.1's StateDefinition, holding only what the mod calls.
 */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

/** Every combination of the owner's property values, each made once, so states compare by identity. */
public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = Map.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        this.states = new ArrayList<>();
        this.byValues = new HashMap<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, java.util.Collections.unmodifiableMap(combo));
            states.add(state);
            byValues.put(combo, state);
        }
    }

    public O getOwner() {
        return owner;
    }

    public List<S> getPossibleStates() {
        return List.copyOf(states);
    }

    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The state holding exactly these values, or null. */
    S byValues(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only duplicate names are rejected here; Minecraft's builder also rejects names outside
         * lowercase letters, digits and underscores, and properties with fewer than two values.
         */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.put(property.getName(), property) != null) {
                    throw new IllegalArgumentException("Duplicate property " + property.getName() + " on " + owner);
                }
            }
            return this;
        }

        /**
         * defaultState is ignored here; Minecraft's builder uses it as the fallback state of the
         * state codec.
         */
        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
