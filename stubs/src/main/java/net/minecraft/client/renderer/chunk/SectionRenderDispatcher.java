/*
 * Stand-in for Minecraft 1.21.1's SectionRenderDispatcher, holding only what the mod calls.
 */
package net.minecraft.client.renderer.chunk;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

/** Sections are never meshed here; the types exist for the mod's mixin. */
public class SectionRenderDispatcher {
    public static class CompiledSection {
        private final Set<RenderType> hasBlocks = new HashSet<>();

        public boolean isEmpty(RenderType type) {
            return !hasBlocks.contains(type);
        }
    }

    public class RenderSection {
        private final BlockPos origin;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getOrigin() {
            return origin;
        }
    }
}
