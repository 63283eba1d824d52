/*
 * Stand-in for NeoForge 21.1's IPayloadContext, holding only what the mod calls.
 */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler learns about the delivery. */
public interface IPayloadContext {
    /** Server-bound: the sending ServerPlayer. Client-bound: the receiving client's player. */
    Player player();

    /** Runs the task on the receiving side's main thread (the stand-in is single-threaded: now). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
