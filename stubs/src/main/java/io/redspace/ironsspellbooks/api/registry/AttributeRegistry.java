/*
 * Stand-in for Iron's Spells's AttributeRegistry, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.attribute.MagicPercentAttribute;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The library's attributes; every one is added to players. */
public class AttributeRegistry {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, IronsSpellbooks.MODID);
    private static final List<DeferredHolder<Attribute, Attribute>> ALL = new ArrayList<>();

    public static final DeferredHolder<Attribute, Attribute> MAX_MANA = add("max_mana", () -> new RangedAttribute("attribute.irons_spellbooks.max_mana", 100, 0, 1000000));
    public static final DeferredHolder<Attribute, Attribute> MANA_REGEN = percent("mana_regen");
    public static final DeferredHolder<Attribute, Attribute> COOLDOWN_REDUCTION = percent("cooldown_reduction");
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = percent("spell_power");
    public static final DeferredHolder<Attribute, Attribute> LIGHTNING_SPELL_POWER = percent("lightning_spell_power");
    public static final DeferredHolder<Attribute, Attribute> LIGHTNING_MAGIC_RESIST = percent("lightning_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> EVOCATION_SPELL_POWER = percent("evocation_spell_power");
    public static final DeferredHolder<Attribute, Attribute> EVOCATION_MAGIC_RESIST = percent("evocation_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> NATURE_SPELL_POWER = percent("nature_spell_power");
    public static final DeferredHolder<Attribute, Attribute> NATURE_MAGIC_RESIST = percent("nature_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> ELDRITCH_SPELL_POWER = percent("eldritch_spell_power");
    public static final DeferredHolder<Attribute, Attribute> ELDRITCH_MAGIC_RESIST = percent("eldritch_magic_resist");

    private static DeferredHolder<Attribute, Attribute> percent(String name) {
        return add(name, () -> new MagicPercentAttribute("attribute.irons_spellbooks." + name, 1.0, 0, 10));
    }

    private static DeferredHolder<Attribute, Attribute> add(String name, java.util.function.Supplier<Attribute> attribute) {
        DeferredHolder<Attribute, Attribute> holder = ATTRIBUTES.register(name, () -> attribute.get().setSyncable(true));
        ALL.add(holder);
        return holder;
    }

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        // Only the player entity type gets these attributes in this stub, so other living entities
        // have none of them; Iron's Spells adds its attributes to every entity type the event
        // offers.
        modBus.addListener((EntityAttributeModificationEvent event) -> ALL.forEach(a -> event.add(EntityType.PLAYER, a)));
    }
}
