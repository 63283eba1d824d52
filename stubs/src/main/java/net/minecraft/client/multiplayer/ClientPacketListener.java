/*
 * Stand-in for Minecraft 1.21.1's ClientPacketListener, holding only what the mod calls.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** The client's connection: sent packets go to the given sink (the integrated server), and it knows the channels the server offers. */
public class ClientPacketListener {
    private final Consumer<Packet<?>> toServer;
    private final Set<ResourceLocation> channels;
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();

    public ClientPacketListener(Consumer<Packet<?>> toServer, Set<ResourceLocation> channels) {
        this.toServer = toServer;
        this.channels = Set.copyOf(channels);
    }

    public void send(Packet<?> packet) {
        toServer.accept(packet);
    }

    /** Lists a player, as a player-info update from the server does. */
    public void addPlayerInfo(GameProfile profile) {
        playerInfoMap.put(profile.getId(), new PlayerInfo(profile));
    }

    /** Null for a player the server has not listed. */
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    /** NeoForge: whether the server registered a payload channel with this id. */
    public boolean hasChannel(ResourceLocation id) {
        return channels.contains(id);
    }
}
