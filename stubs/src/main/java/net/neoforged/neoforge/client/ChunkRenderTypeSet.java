/*
 * Stand-in for NeoForge 21.1's ChunkRenderTypeSet, holding only what the mod calls.
 */
package net.neoforged.neoforge.client;

import java.util.List;
import net.minecraft.client.renderer.RenderType;

/** The render types a block model draws into. */
public final class ChunkRenderTypeSet {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return new ChunkRenderTypeSet(List.of());
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }
}
