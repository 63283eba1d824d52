/*
 * Stand-in for Minecraft 1.21.1's ClientChunkCache, holding only what the mod calls.
 */
package net.minecraft.client.multiplayer;

/** The client level's chunk storage, answered from the level's own chunk map. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }
}
