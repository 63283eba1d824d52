/*
 * Stand-in for NeoForge 21.1's PacketDistributor, holding only what the mod calls.
 */
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads "over the network": each one is encoded with its registered codec, decoded and
 * handed to its registered handler. A client-bound payload reaches its handler when the target is
 * the player of this process's client (FMLEnvironment.dist CLIENT, Minecraft.player with the same
 * UUID); for any other player it is still encoded and decoded, as sent to a remote client.
 * Server-bound payloads come from the client's player and are handled as its ServerPlayer on the
 * integrated server.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (CustomPacketPayload p : all(payload, more)) toClient(player, p);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (mc.player == null || server == null) throw new IllegalStateException("No connection to a server");
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) throw new IllegalStateException("The client's player is not on the server");
        for (CustomPacketPayload p : all(payload, more))
            NetworkRegistry.deliver(p, false, server.registryAccess(), context(sender));
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer player : tracking(entity)) sendToPlayer(player, payload, more);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, more);
        sendToPlayersTrackingEntity(entity, payload, more);
    }

    /** Players in the level within radius of the point, except the excluded one. */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, more);
        }
    }

    /** Players in the level whose view distance covers the chunk. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
                                                  CustomPacketPayload... more) {
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunk, false)) sendToPlayer(player, payload, more);
    }

    /** Other players in the entity's level within its type's tracking range (in chunks) and view distance. */
    private static List<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) return out;
        int chunks = Math.min(entity.getType().clientTrackingRange(), level.getServer().getPlayerList().getViewDistance());
        double range = chunks * 16.0;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
            if (player != entity && dx * dx + dz * dz <= range * range) out.add(player);
        }
        return out;
    }

    /** Handled when the player is this process's client player; any other player's client is remote. */
    private static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Player local = FMLEnvironment.dist.isClient() ? Minecraft.getInstance().player : null;
        if (local != null && local.getUUID().equals(player.getUUID()))
            NetworkRegistry.deliver(payload, true, player.registryAccess(), context(local));
        else NetworkRegistry.encodeOnly(payload, true, player.registryAccess());
    }

    private static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload... more) {
        List<CustomPacketPayload> out = new ArrayList<>(1 + more.length);
        out.add(payload);
        out.addAll(List.of(more));
        return out;
    }
}
