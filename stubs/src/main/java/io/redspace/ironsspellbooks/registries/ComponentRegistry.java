/*
 * Stand-in for Iron's Spells's ComponentRegistry, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ComponentRegistry {
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, IronsSpellbooks.MODID);

    /** Built eagerly so item properties can name it before registration; registered as irons_spellbooks:spell_container. */
    public static final DataComponentType<ISpellContainer> SPELL_CONTAINER = DataComponentType.<ISpellContainer>builder()
            .persistent(SpellContainer.CODEC).build();

    static {
        COMPONENTS.register("spell_container", () -> SPELL_CONTAINER);
    }

    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
    }
}
