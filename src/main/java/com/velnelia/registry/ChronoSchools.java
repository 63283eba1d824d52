/*
 * Declares the Velnelia school of magic: its id, focus tag, power and resistance attributes, cast
 * sound and damage type. totalSpellPower combines a caster's general spell power with its power in
 * this school, the product that Velnelia spells scale with.
 */
package com.velnelia.registry;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoSchools {
    public static final ResourceLocation VELNELIA_RESOURCE =
            ResourceLocation.fromNamespaceAndPath("velnelia", "velnelia");
    private static final DeferredRegister<SchoolType> SCHOOLS =
            DeferredRegister.create(SchoolRegistry.SCHOOL_REGISTRY_KEY, "velnelia");

    public static final DeferredHolder<SchoolType, SchoolType> VELNELIA = SCHOOLS.register("velnelia",
            () -> new SchoolType(VELNELIA_RESOURCE,
                    ItemTags.create(ResourceLocation.fromNamespaceAndPath("velnelia", "velnelia_focus")),
                    Component.translatable("school.velnelia.velnelia"),
                    ChronoAttributes.VELNELIA_SPELL_POWER, ChronoAttributes.VELNELIA_MAGIC_RESIST,
                    ChronoSounds.TEMPORAL_RELEASE,
                    ResourceKey.create(Registries.DAMAGE_TYPE, VELNELIA_RESOURCE)));

    private ChronoSchools() {}

    /**
     * General spell power times Velnelia school power; 1.0 for a caster without either attribute.
     */
    public static double totalSpellPower(LivingEntity caster) {
        return value(caster, AttributeRegistry.SPELL_POWER) * VELNELIA.get().getPowerFor(caster);
    }

    private static double value(LivingEntity caster, Holder<Attribute> attribute) {
        AttributeInstance instance = caster.getAttribute(attribute);
        return instance == null ? 1.0 : instance.getValue();
    }

    public static void register(IEventBus modBus) {
        SCHOOLS.register(modBus);
    }
}
