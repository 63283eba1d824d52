/*
 * Stand-in for Minecraft 1.21.1's MultiBufferSource, holding only what the mod calls.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    /** Collects one builder per render type; endBatch "draws" each with its render state set up. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Unlike Minecraft, switching types never flushes the previous batch, and sharedBuffer
            // goes unused, since builders come from the Tesselator.
            return building.computeIfAbsent(type, t -> Tesselator.getInstance().begin(t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : building.keySet().toArray(RenderType[]::new)) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder == null) return;
            // Minecraft sorts sort-on-upload meshes at this point, but this stub does not.
            MeshData mesh = builder.build();
            if (mesh == null) return;
            type.setupRenderState();
            BufferUploader.drawWithShader(mesh);
            type.clearRenderState();
        }
    }
}
