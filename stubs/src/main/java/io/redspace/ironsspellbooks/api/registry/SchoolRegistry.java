/*
 * Stand-in for Iron's Spells's SchoolRegistry, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The school registry (irons_spellbooks:schools), listed in BuiltInRegistries.REGISTRY; holds the schools of the library's own spells. */
public class SchoolRegistry {
    public static final ResourceKey<Registry<SchoolType>> SCHOOL_REGISTRY_KEY = ResourceKey.createRegistryKey(IronsSpellbooks.id("schools"));
    public static final MappedRegistry<SchoolType> REGISTRY = BuiltInRegistries.add(SCHOOL_REGISTRY_KEY);

    private static final DeferredRegister<SchoolType> SCHOOLS = DeferredRegister.create(SCHOOL_REGISTRY_KEY, IronsSpellbooks.MODID);

    /**
     * This stub registers only four schools; Iron's Spells also registers fire, ice, holy, ender
     * and blood schools, so code that looks those up here gets null from getSchool.
     */
    public static final DeferredHolder<SchoolType, SchoolType> LIGHTNING = school("lightning", 0x7DF9FF, AttributeRegistry.LIGHTNING_SPELL_POWER, AttributeRegistry.LIGHTNING_MAGIC_RESIST);
    public static final DeferredHolder<SchoolType, SchoolType> EVOCATION = school("evocation", 0xE0E0E0, AttributeRegistry.EVOCATION_SPELL_POWER, AttributeRegistry.EVOCATION_MAGIC_RESIST);
    public static final DeferredHolder<SchoolType, SchoolType> NATURE = school("nature", 0x5FBF3F, AttributeRegistry.NATURE_SPELL_POWER, AttributeRegistry.NATURE_MAGIC_RESIST);
    public static final DeferredHolder<SchoolType, SchoolType> ELDRITCH = school("eldritch", 0x7A3FBF, AttributeRegistry.ELDRITCH_SPELL_POWER, AttributeRegistry.ELDRITCH_MAGIC_RESIST);

    private static DeferredHolder<SchoolType, SchoolType> school(String name, int color, Holder<Attribute> power, Holder<Attribute> resist) {
        ResourceLocation id = IronsSpellbooks.id(name);
        return SCHOOLS.register(name, () -> new SchoolType(id, ItemTags.create(IronsSpellbooks.id(name + "_focus")),
                Component.translatable("school.irons_spellbooks." + name).withColor(color), power, resist,
                Holder.direct(SoundEvent.createVariableRangeEvent(IronsSpellbooks.id("cast." + name))),
                ResourceKey.create(Registries.DAMAGE_TYPE, IronsSpellbooks.id(name + "_magic"))));
    }

    public static void register(IEventBus modBus) {
        SCHOOLS.register(modBus);
    }

    /** The registered school with that id, or null. */
    public static SchoolType getSchool(ResourceLocation id) {
        return id == null ? null : REGISTRY.get(id);
    }
}
