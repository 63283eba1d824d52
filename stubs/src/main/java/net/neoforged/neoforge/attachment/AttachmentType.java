/*
 * Stand-in for NeoForge 21.1's AttachmentType, holding only what the mod calls.
 */
package net.neoforged.neoforge.attachment;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * A kind of data attached to entities: its default, and optionally a codec (saved with the
 * entity) and a stream codec (sent to clients on setData/syncData).
 */
public final class AttachmentType<T> {
    final Supplier<T> defaultValue;
    final Codec<T> codec;
    final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.streamCodec = builder.streamCodec;
    }

    /** Sends the value to a client: writes it with the stream codec and hands on what is read back; nothing for a type that is not synced. */
    public void send(T value, RegistryAccess access, Consumer<T> client) {
        if (streamCodec == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        streamCodec.encode(buf, value);
        client.accept(streamCodec.decode(buf));
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
