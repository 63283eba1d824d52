/*
 * Stand-in for Minecraft 1.21.1's ChunkMap, holding only what the mod calls.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Which of a server level's players watch a chunk: those whose view distance reaches it. */
public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The level's players within view distance of the chunk; with onlyOnEdge, only those exactly at that distance. */
    public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnEdge) {
        int view = level.getServer().getPlayerList().getViewDistance();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            int distance = Math.max(Math.abs(at.x - chunk.x), Math.abs(at.z - chunk.z));
            if (onlyOnEdge ? distance == view : distance <= view) out.add(player);
        }
        return out;
    }
}
