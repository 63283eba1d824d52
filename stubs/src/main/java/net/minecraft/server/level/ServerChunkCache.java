/*
 * Stand-in for Minecraft 1.21.1's ServerChunkCache, holding only what the mod calls.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's chunk access, its generator and its chunk tickets (which keep chunks loaded, see ServerLevel.hasChunk). */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final List<Ticket<?>> tickets = new ArrayList<>();
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && type.getComparator().compare(value, cast(t.value())) == 0);
        tickets.add(new Ticket<>(type, pos, distance, value, level.getGameTime()));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && type.getComparator().compare(value, cast(t.value())) == 0);
    }

    /** The lowest level the tickets give the chunk: 33 - distance at a ticket's chunk, one more per chunk away. */
    int ticketLevel(int x, int z) {
        int level = Integer.MAX_VALUE;
        for (Ticket<?> ticket : tickets) {
            level = Math.min(level, 33 - ticket.distance() + Math.max(Math.abs(ticket.pos().x - x), Math.abs(ticket.pos().z - z)));
        }
        return level;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** Drops tickets whose type's timeout has run out. */
    void tick() {
        long now = level.getGameTime();
        tickets.removeIf(t -> t.type().timeout() > 0 && now - t.createdAt() >= t.type().timeout());
    }

    /** Sends the packet to every other player in the level (the stand-in tracks every entity level-wide). */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player != entity) player.connection.send(packet);
        }
    }

    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        broadcast(entity, packet);
        if (entity instanceof ServerPlayer player) player.connection.send(packet);
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value, long createdAt) {
    }
}
