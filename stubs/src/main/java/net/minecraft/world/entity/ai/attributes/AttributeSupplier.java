/*
 * Stand-in for Minecraft 1.21.1's AttributeSupplier, holding only what the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** The attributes an entity type has, with their base values. */
public class AttributeSupplier {
    private final Map<Attribute, Holder<Attribute>> holders;
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Holder<Attribute>> holders, Map<Attribute, Double> baseValues) {
        this.holders = holders;
        this.baseValues = baseValues;
    }

    public static Builder builder() { return new Builder(); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double base = baseValues.get(attribute.value());
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return base;
    }
    /** A fresh instance for one entity, or null when the type does not have the attribute. */
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        Double base = baseValues.get(attribute.value());
        return base == null ? null : new AttributeInstance(holders.get(attribute.value()), base);
    }
    public Iterable<Holder<Attribute>> attributes() { return holders.values(); }

    public static class Builder {
        private final Map<Attribute, Holder<Attribute>> holders = new LinkedHashMap<>();
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        public Builder() {}

        /** Starts from an existing supplier (NeoForge's attribute modification event). */
        public Builder(AttributeSupplier from) { holders.putAll(from.holders); baseValues.putAll(from.baseValues); }

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }
        public Builder add(Holder<Attribute> attribute, double base) {
            holders.put(attribute.value(), attribute);
            baseValues.put(attribute.value(), base);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(new LinkedHashMap<>(holders), new LinkedHashMap<>(baseValues)); }
    }
}
