/*
 * Sends a dimension, a chunk value and a list of per-block marks, each a packed position with a
 * colour byte. It is built from composed codecs, so each field is handled in the order it is
 * declared.
 */
package com.velnelia.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChronalBlockTintPayload(ResourceLocation dimension, long chunk, List<Mark> marks)
        implements CustomPacketPayload {
    public static final Type<ChronalBlockTintPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("velnelia", "chronal_block_tint"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChronalBlockTintPayload> CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, ChronalBlockTintPayload::dimension,
            ByteBufCodecs.VAR_LONG, ChronalBlockTintPayload::chunk,
            Mark.CODEC.apply(ByteBufCodecs.list(4096)), ChronalBlockTintPayload::marks,
            ChronalBlockTintPayload::new);

    @Override
    public Type<ChronalBlockTintPayload> type() {
        return TYPE;
    }

    /**
     * Each mark is encoded as a variable-length position followed by a single raw byte.
     */
    public record Mark(long position, byte color) {
        /**
         * Kept private because it is only used inside the payload's list codec.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, Mark> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Mark::position,
                ByteBufCodecs.BYTE, Mark::color,
                Mark::new);
    }
}
