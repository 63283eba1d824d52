/*
 * Stand-in for Iron's Spells's SpellRegistry, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.spells.eldritch.TelekinesisSpell;
import io.redspace.ironsspellbooks.spells.evocation.ArrowVolleySpell;
import io.redspace.ironsspellbooks.spells.lightning.LightningBoltSpell;
import io.redspace.ironsspellbooks.spells.nature.EarthquakeSpell;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The spell registry (irons_spellbooks:spells), listed in BuiltInRegistries.REGISTRY. */
public class SpellRegistry {
    public static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY = ResourceKey.createRegistryKey(IronsSpellbooks.id("spells"));
    public static final MappedRegistry<AbstractSpell> REGISTRY = BuiltInRegistries.add(SPELL_REGISTRY_KEY);

    private static final DeferredRegister<AbstractSpell> SPELLS = DeferredRegister.create(SPELL_REGISTRY_KEY, IronsSpellbooks.MODID);
    private static final AbstractSpell NONE = new NoneSpell();


    static {
        SPELLS.register("none", () -> NONE);
    }

    /**
     * This stub registers only four spells besides none; Iron's Spells registers many more across
     * all its schools, so getSpell returns the none spell for their ids here.
     */
    public static final DeferredHolder<AbstractSpell, AbstractSpell> TELEKINESIS_SPELL = SPELLS.register("telekinesis", () -> new TelekinesisSpell());
    public static final DeferredHolder<AbstractSpell, AbstractSpell> EARTHQUAKE_SPELL = SPELLS.register("earthquake", () -> new EarthquakeSpell());
    public static final DeferredHolder<AbstractSpell, AbstractSpell> LIGHTNING_BOLT_SPELL = SPELLS.register("lightning_bolt", () -> new LightningBoltSpell());
    public static final DeferredHolder<AbstractSpell, AbstractSpell> ARROW_VOLLEY_SPELL = SPELLS.register("arrow_volley", () -> new ArrowVolleySpell());

    public static void register(IEventBus modBus) {
        SPELLS.register(modBus);
    }

    /** The empty spell, standing for "no spell". */
    public static AbstractSpell none() {
        return NONE;
    }

    public static AbstractSpell getSpell(ResourceLocation id) {
        AbstractSpell spell = id == null ? null : REGISTRY.get(id);
        return spell == null ? NONE : spell;
    }

    public static AbstractSpell getSpell(String id) {
        return getSpell(ResourceLocation.tryParse(id));
    }

    public static List<AbstractSpell> getEnabledSpells() {
        return REGISTRY.stream().filter(spell -> spell != NONE && spell.isEnabled()).toList();
    }

    public static List<AbstractSpell> getSpellsForSchool(SchoolType school) {
        return REGISTRY.stream().filter(spell -> spell != NONE && spell.getSchoolType() == school).toList();
    }

    private static final class NoneSpell extends AbstractSpell {
        private final DefaultConfig config = new DefaultConfig().setMaxLevel(0).build();

        @Override public ResourceLocation getSpellResource() { return IronsSpellbooks.id("none"); }
        @Override public DefaultConfig getDefaultConfig() { return config; }
        @Override public CastType getCastType() { return CastType.NONE; }
    }
}
