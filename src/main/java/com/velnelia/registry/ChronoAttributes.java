/*
 * Declares the two attributes of the Velnelia school: its spell power, which Velnelia spells and
 * the Rift Creator read, and its magic resistance. Both start at 1.0 and are added to every player.
 */
package com.velnelia.registry;

import io.redspace.ironsspellbooks.api.attribute.MagicPercentAttribute;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChronoAttributes {
    /**
     * Entries are queued on this register and reach the attribute registry only after register
     * attaches it to the mod bus.
     */
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "velnelia");

    /**
     * Default 1.0, clamped to the range -100 to 100. setSyncable(true) sends the value to the
     * client.
     */
    public static final DeferredHolder<Attribute, Attribute> VELNELIA_SPELL_POWER = ATTRIBUTES.register(
            "velnelia_spell_power", () -> new MagicPercentAttribute(
                    "attribute.velnelia.velnelia_spell_power", 1.0, -100, 100).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> VELNELIA_MAGIC_RESIST = ATTRIBUTES.register(
            "velnelia_magic_resist", () -> new MagicPercentAttribute(
                    "attribute.velnelia.velnelia_magic_resist", 1.0, -100, 100).setSyncable(true));

    private ChronoAttributes() {}

    /**
     * add without a base value gives each player the attribute's default of 1.0.
     */
    private static void addToPlayers(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, VELNELIA_SPELL_POWER);
        event.add(EntityType.PLAYER, VELNELIA_MAGIC_RESIST);
    }

    /**
     * Both steps are needed: the register creates the attributes, and the listener attaches them
     * to players.
     */
    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(ChronoAttributes::addToPlayers);
    }
}
