/*
 * Holds one instance of every Velnelia spell and registers each with Iron's spell registry under
 * its own spell resource. The fields are the instances themselves, not holders, because items bind
 * them through suppliers and code calls their methods directly.
 */
package com.velnelia.registry;

import com.velnelia.spell.BacktrackSpell;
import com.velnelia.spell.BlueShiftSpell;
import com.velnelia.spell.ParadoxMirageSpell;
import com.velnelia.spell.RiftSpell;
import com.velnelia.spell.SchrodingerBoxSpell;
import com.velnelia.spell.SpatialCutSpell;
import com.velnelia.spell.SummonChronomalySpell;
import com.velnelia.spell.YellowShiftSpell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoSpellRegistry {
    private static final DeferredRegister<AbstractSpell> SPELLS =
            DeferredRegister.create(SpellRegistry.SPELL_REGISTRY_KEY, "velnelia");

    public static final AbstractSpell BLUE_SHIFT_SPELL = spell(new BlueShiftSpell());
    public static final AbstractSpell YELLOW_SHIFT_SPELL = spell(new YellowShiftSpell());
    public static final AbstractSpell SPATIAL_CUT_SPELL = spell(new SpatialCutSpell());
    public static final AbstractSpell SUMMON_CHRONOMALY_SPELL = spell(new SummonChronomalySpell());
    public static final SchrodingerBoxSpell SCHRODINGER_BOX_SPELL = spell(new SchrodingerBoxSpell());
    public static final AbstractSpell PARADOX_MIRAGE_SPELL = spell(new ParadoxMirageSpell());
    public static final AbstractSpell RIFT_SPELL = spell(new RiftSpell());
    public static final AbstractSpell BACKTRACK_SPELL = spell(new BacktrackSpell());

    private ChronoSpellRegistry() {}

    /** Queues the instance under the path of its spell resource, so registry id and resource agree. */
    private static <T extends AbstractSpell> T spell(T spell) {
        SPELLS.register(spell.getSpellResource().getPath(), () -> spell);
        return spell;
    }

    public static void register(IEventBus modBus) {
        SPELLS.register(modBus);
    }
}
