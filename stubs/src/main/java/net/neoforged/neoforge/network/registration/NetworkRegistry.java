/*
 * Stand-in for NeoForge 21.1's NetworkRegistry, holding only what the mod calls.
 */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** The registered payload types by id, and the wire round trip every send goes through. */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer, String version, boolean optional) {}

    static void add(Entry<?> entry) {
        if (ENTRIES.putIfAbsent(entry.type().id(), entry) != null)
            throw new IllegalStateException("Payload " + entry.type().id() + " registered twice");
    }

    /** Whether the payload type is registered (both ends of the stand-in share one registry). */
    public static boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return ENTRIES.containsKey(type.id());
    }

    /**
     * Encodes the payload with its registered codec, decodes it on the "other side" and hands the
     * copy to its handler. toClient tells the direction, which must be registered.
     */
    public static <T extends CustomPacketPayload> void deliver(T payload, boolean toClient, RegistryAccess access,
                                                               IPayloadContext context) {
        transmit(payload, toClient, access, context);
    }

    /** The same round trip with no receiver (a client-bound send on a dedicated server). */
    public static <T extends CustomPacketPayload> void encodeOnly(T payload, boolean toClient, RegistryAccess access) {
        transmit(payload, toClient, access, null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void transmit(T payload, boolean toClient, RegistryAccess access,
                                                                 IPayloadContext context) {
        Entry<T> entry = (Entry<T>) ENTRIES.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (toClient ? !entry.toClient() : !entry.toServer())
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for "
                    + (toClient ? "clientbound" : "serverbound"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            entry.codec().encode(buf, payload);
            T copy = entry.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left "
                        + buf.readableBytes() + " bytes unread");
            if (context != null) entry.handler().handle(copy, context);
        } finally {
            buf.release();
        }
    }
}
