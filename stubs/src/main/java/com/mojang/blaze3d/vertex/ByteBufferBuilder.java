/*
 * Stand-in for Minecraft 1.21.1's ByteBufferBuilder, holding only what the mod calls.
 */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** A growable heap byte buffer; build() hands out what was written since the last build. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int start;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
    }

    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes));
            grown.put(buffer.flip());
            buffer = grown;
        }
        return buffer;
    }

    public Result build() {
        int end = buffer.position();
        if (end == start) return null;
        Result result = new Result(buffer.slice(start, end - start).asReadOnlyBuffer());
        start = end;
        return result;
    }

    @Override
    public void close() {
        // Swaps in an empty heap buffer that later reserves can grow, rather than freeing native
        // memory as the real class does.
        buffer = ByteBuffer.allocate(0);
        start = 0;
    }

    public static final class Result implements AutoCloseable {
        private final ByteBuffer data;

        Result(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer byteBuffer() {
            return data.duplicate();
        }

        @Override
        public void close() {
        }
    }
}
