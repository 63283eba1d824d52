/*
 * Stand-in for NeoForge 21.1's PayloadRegistrar, holding only what the mod calls.
 */
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records payload types with their codec, direction and handler into the NetworkRegistry. */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // NetworkRegistry.transmit never reads the stored version or optional flag, while NeoForge
        // compares them with the other side when a connection is negotiated.
        NetworkRegistry.add(new NetworkRegistry.Entry<>(type, codec, handler, true, false, version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.add(new NetworkRegistry.Entry<>(type, codec, handler, false, true, version, optional));
        return this;
    }
}
