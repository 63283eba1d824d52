/*
 * Stand-in for Minecraft 1.21.1's MultiPlayerGameMode, holding only what the mod calls.
 */
package net.minecraft.client.multiplayer;

/** The client's side of block breaking; keeps whether a block is being broken. */
public class MultiPlayerGameMode {
    private boolean isDestroying;

    public void stopDestroyBlock() {
        isDestroying = false;
    }
}
