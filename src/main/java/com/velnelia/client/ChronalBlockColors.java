/*
 * Keeps per-block tint ids sent by the server for the client's current level, grouped by chunk,
 * and answers tint lookups from them before falling back to the tint derived from nearby cores.
 * Each payload replaces a chunk's map with an updated immutable copy and marks every touched
 * 16-block section for re-meshing; chunk and level unload events drop stale entries. Core changes
 * dirty the sections around the core so the fallback tint is recomputed.
 */
package com.velnelia.client;

import com.velnelia.item.EpochPalette;
import com.velnelia.network.ChronalBlockTintPayload;
import com.velnelia.temporal.ChronalRates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Client-side cache of server-sent block tints, indexed by chunk; updates mark affected sections for re-rendering. */
public final class ChronalBlockColors {
    /**
     * Level the cache belongs to; lookups for any other level skip the cache.
     */
    private static volatile ClientLevel world;
    /**
     * Chunk key to (block position key to tint id); inner maps are immutable and replaced whole,
     * so a reader holding one never sees it change.
     */
    private static final Map<Long, Map<Long, Byte>> CHUNKS = new ConcurrentHashMap<>();

    private ChronalBlockColors() {
    }

    public static void register(IEventBus events) {
        // Both listeners act only on the tracked level, so unloads elsewhere leave the cache
        // alone.
        events.addListener((ChunkEvent.Unload event) -> {
            if (event.getLevel() == world) {
                CHUNKS.remove(event.getChunk().getPos().toLong());
            }
        });
        events.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() == world) {
                world = null;
                CHUNKS.clear();
            }
        });
    }

    public static void accept(ChronalBlockTintPayload payload) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // Payloads for a dimension other than the one shown are dropped.
        if (level == null || !level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // The first payload in a new level discards everything cached for the old one.
        if (world != level) {
            CHUNKS.clear();
            world = level;
        }
        Map<Long, Byte> previous = CHUNKS.getOrDefault(payload.chunk(), Map.of());
        // Edits a mutable copy, so the stored map is swapped only after all marks are applied.
        HashMap<Long, Byte> next = new HashMap<>(previous);
        HashSet<Long> dirtySections = new HashSet<>();
        for (ChronalBlockTintPayload.Mark mark : payload.marks()) {
            // Tint id 0 clears a mark, letting the core tint apply again.
            if (mark.color() == 0) {
                next.remove(mark.position());
            } else {
                next.put(mark.position(), mark.color());
            }
            // Each touched section is collected once, however many marks fall in it.
            dirtySections.add(SectionPos.asLong(BlockPos.of(mark.position())));
        }
        // A chunk with no marks left is removed rather than kept as an empty map.
        if (next.isEmpty()) {
            CHUNKS.remove(payload.chunk());
        } else {
            CHUNKS.put(payload.chunk(), Map.copyOf(next));
        }
        // Sections are dirtied after the new map is stored, so the rebuilt meshes read the updated
        // tints.
        for (long section : dirtySections) {
            SectionPos pos = SectionPos.of(section);
            client.levelRenderer.setSectionDirty(pos.x(), pos.y(), pos.z());
        }
    }

    /** Server-sent marks override the tint computed from nearby cores. */
    public static EpochPalette tint(Level level, BlockPos pos) {
        if (level == world) {
            Map<Long, Byte> chunk = CHUNKS.get(ChunkPos.asLong(pos));
            if (chunk != null) {
                Byte stored = chunk.get(pos.asLong());
                if (stored != null) {
                    return EpochPalette.byId(stored);
                }
            }
        }
        // Used when the level is not the tracked one or no mark exists at pos.
        return ChronalRates.coreTint(level, pos);
    }

    public static void coreChanged(Level level, BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != level) {
            return;
        }
        // Dirties every section overlapping a cube 4 blocks around the core, e.g. x = 15 spans
        // blocks 11..19, which is sections 0 and 1; near corners this reaches 8 sections.
        int radius = 4;
        for (int x = SectionPos.blockToSectionCoord(pos.getX() - radius);
             x <= SectionPos.blockToSectionCoord(pos.getX() + radius); x++) {
            for (int y = SectionPos.blockToSectionCoord(pos.getY() - radius);
                 y <= SectionPos.blockToSectionCoord(pos.getY() + radius); y++) {
                for (int z = SectionPos.blockToSectionCoord(pos.getZ() - radius);
                     z <= SectionPos.blockToSectionCoord(pos.getZ() + radius); z++) {
                    client.levelRenderer.setSectionDirty(x, y, z);
                }
            }
        }
    }
}
