/*
 * Stand-in for Minecraft 1.21.1's ServerStatsCounter, holding only what the mod calls.
 */
package net.minecraft.stats;

import java.io.File;
import net.minecraft.server.MinecraftServer;

/** A player's statistics on the server, kept in memory only (no stats file is read or written). */
public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter(MinecraftServer server, File file) {}
}
