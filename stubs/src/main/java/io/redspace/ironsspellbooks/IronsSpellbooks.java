/*
 * Stand-in for Iron's Spells's IronsSpellbooks, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;
import io.redspace.ironsspellbooks.registries.EntityRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The library's mod entry: the start constructs it like any mod, before the registration events. */
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    /**
     * In this stub the constructor registers only these registries, one client-bound packet and
     * the player tick; Iron's Spells' own constructor also sets up its configs, blocks, sounds and
     * other registries.
     */
    public IronsSpellbooks(IEventBus modBus, ModContainer container) {
        AttributeRegistry.register(modBus);
        SchoolRegistry.register(modBus);
        SpellRegistry.register(modBus);
        MobEffectRegistry.register(modBus);
        ComponentRegistry.register(modBus);
        ItemRegistry.register(modBus);
        EntityRegistry.register(modBus);
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(SyncManaPacket.TYPE, SyncManaPacket.STREAM_CODEC, SyncManaPacket::handle));
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) MagicManager.tick(player);
        });
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
