/*
 * Stand-in for Minecraft 1.21.1's PlayerList, holding only what the mod calls.
 */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The server's connected players and its view distance (in chunks). */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final int viewDistance;

    public PlayerList(MinecraftServer server, int viewDistance) {
        this.server = server;
        this.viewDistance = viewDistance;
    }

    /** Joins the player: adds it to its level, then posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        byUuid.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent, then takes the player out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        byUuid.remove(player.getUUID());
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return byUuid.get(uuid);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : List.copyOf(players)) player.sendSystemMessage(message, overlay);
    }
}
