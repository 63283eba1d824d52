/*
 * Stand-in for Minecraft 1.21.1's ChunkProgressListener, holding only what the mod calls.
 */
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface ChunkProgressListener {
    void updateSpawnPos(ChunkPos center);

    void onStatusChange(ChunkPos pos, ChunkStatus status);

    void start();

    void stop();
}
