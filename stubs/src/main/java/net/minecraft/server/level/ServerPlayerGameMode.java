/*
 * Stand-in for Minecraft 1.21.1's ServerPlayerGameMode, holding only what the mod calls.
 */
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** False when the player is already in that mode. */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        gameModeForPlayer = gameType;
        return true;
    }
}
