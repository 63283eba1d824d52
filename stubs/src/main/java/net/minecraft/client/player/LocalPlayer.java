/*
 * Stand-in for Minecraft 1.21.1's LocalPlayer, holding only what the mod calls.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The player this client controls; its connection carries packets to the server. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    /** The level it is in; a respawn into another dimension moves it. */
    public ClientLevel clientLevel;
    public Input input = new Input();
    private boolean handsBusy;

    public LocalPlayer(ClientLevel level, GameProfile profile, GameType gameMode, ClientPacketListener connection) {
        super(level, profile, gameMode);
        this.connection = connection;
        this.clientLevel = level;
    }

    public boolean isHandsBusy() {
        return handsBusy;
    }

    /** This client moves and acts for its own player. */
    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    /** Posts MovementInputUpdateEvent for this tick's input, as the client does before moving the player. */
    @Override
    public void aiStep() {
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        super.aiStep();
    }
}
