/*
 * Stand-in for Iron's Spells's SyncManaPacket, holding only what the mod calls.
 */
package io.redspace.ironsspellbooks.network;

import io.netty.buffer.ByteBuf;
import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells a client its player's mana. */
public class SyncManaPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncManaPacket> TYPE = new CustomPacketPayload.Type<>(IronsSpellbooks.id("sync_mana"));
    public static final StreamCodec<ByteBuf, SyncManaPacket> STREAM_CODEC = ByteBufCodecs.FLOAT.map(SyncManaPacket::new, SyncManaPacket::mana);

    private final float mana;

    public SyncManaPacket(MagicData magicData) {
        this(magicData.getMana());
    }

    private SyncManaPacket(float mana) {
        this.mana = mana;
    }

    public float mana() {
        return mana;
    }

    @Override
    public CustomPacketPayload.Type<SyncManaPacket> type() {
        return TYPE;
    }

    /** On the receiving side the context's player takes the mana. */
    public static void handle(SyncManaPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() != null) MagicData.getPlayerMagicData(context.player()).setMana(packet.mana);
        });
    }
}
