/*
 * Loading (L1–L3): the mod loaded as the start loads it has registered its content, attributes,
 * spells, payloads and game-bus listeners.
 */
package com.velnelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.client.TemporalStasisClientState;
import com.velnelia.network.GridJumpPayload;
import com.velnelia.network.PhaseStepPayload;
import com.velnelia.network.RapierTrailPayload;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSpellRegistry;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class LoadingTest {
    private final StandInStart start = StandInStart.shared();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("velnelia", path);
    }

    @Test
    void registersContentUnderTheModsIds() {
        assertEquals(ChronoItemRegistry.TIME_SAND.get(), BuiltInRegistries.ITEM.get(id("time_sand")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("chronal_frame")), "grid block items");
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("axis_slice_key")), "axis items");
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("axis_chronostone")));
        assertTrue(BuiltInRegistries.CHUNK_GENERATOR.containsKey(id("tesseract_grid")));
        assertTrue(DefaultAttributes.hasSupplier(ChronoEntityTypeRegistry.PRIMEVAL.get()), "boss attributes");
        assertEquals(ChronoSpellRegistry.SCHRODINGER_BOX_SPELL, SpellRegistry.getSpell(id("schrodinger_box")));
        assertEquals(ChronoSchools.VELNELIA_RESOURCE, ChronoSchools.VELNELIA.getId());
        assertNotNull(start.server.getLevel(com.velnelia.tesseract.GridSpace.DIMENSION), "grid dimension loaded");
    }

    @Test
    void registersPayloadsAndDeliversThemToTheClient() {
        assertTrue(NetworkRegistry.hasChannel(GridJumpPayload.TYPE));
        assertTrue(NetworkRegistry.hasChannel(RapierTrailPayload.TYPE));
        PacketDistributor.sendToPlayer(start.player, new PhaseStepPayload(start.player.getId(), 3, 40, List.of()));
        assertTrue(TemporalStasisClientState.isBoxed(start.player.getId()), "client handler of code 3");
        PacketDistributor.sendToPlayer(start.player, new PhaseStepPayload(start.player.getId(), 3, 0, List.of()));
    }
}
