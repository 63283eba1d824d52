/*
 * Keeps client-only presentation state in static fields. One is a map from entity id to palette,
 * filled by mark and read by palette. The other is the palette from the latest particle packet;
 * colorParticle gives it to each particle the client adds while it is set. forget drops one
 * entity's entry, and clear resets both fields. palette returns null for a null entity or an id
 * that was never marked.
 */
package com.velnelia.client;

import com.velnelia.item.EpochPalette;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.Entity;

/**
 * Client-side mirror of the small amount of Epoch Book state needed for
 * presentation.
 */
public final class EpochBookClient {
    private static final Map<Integer, EpochPalette> ENTITIES = new HashMap<>();
    private static EpochPalette packetPalette;

    private EpochBookClient() {
    }

    public static void mark(int entityId, EpochPalette palette) {
        ENTITIES.put(entityId, palette);
    }

    public static EpochPalette palette(Entity entity) {
        return entity == null ? null : ENTITIES.get(entity.getId());
    }

    public static void forget(Entity entity) {
        ENTITIES.remove(entity.getId());
    }

    public static void particlePacket(int paletteId) {
        // Stores whatever byId returns for the id. particlePacketPalette keeps returning it until
        // the next packet or clear.
        packetPalette = EpochPalette.byId(paletteId);
    }

    public static EpochPalette particlePacketPalette() {
        return packetPalette;
    }

    /**
     * The hook of EpochParticleColorMixin, called for every particle the client adds: inside an
     * echo's particle packet the particle takes the palette's colour, elsewhere it keeps its own.
     */
    public static void colorParticle(Particle particle) {
        EpochPalette palette = particlePacketPalette();
        if (palette != null) {
            particle.setColor(palette.red(), palette.green(), palette.blue());
        }
    }

    public static void clear() {
        ENTITIES.clear();
        packetPalette = null;
    }
}
