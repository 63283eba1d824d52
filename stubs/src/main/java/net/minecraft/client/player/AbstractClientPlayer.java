/*
 * Stand-in for Minecraft 1.21.1's AbstractClientPlayer, holding only what the mod calls.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player as the client sees it, in the game mode the server reported for it. */
public abstract class AbstractClientPlayer extends Player {
    private final GameType gameMode;

    /** Created at the origin; the start moves it to where it joins. */
    public AbstractClientPlayer(ClientLevel level, GameProfile profile, GameType gameMode) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.gameMode = gameMode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }
}
