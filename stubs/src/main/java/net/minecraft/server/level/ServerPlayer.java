/*
 * Stand-in for Minecraft 1.21.1's ServerPlayer, holding only what the mod calls.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A player on the stand-in server. Made with new ServerPlayer(server, level, profile) at the level's
 * spawn; whoever adds it to the server (the player list / the start) sets {@link #connection}.
 */
public class ServerPlayer extends Player {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerPlayer.class);
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats;
    private boolean disconnected, changingDimension;
    /** Spawn protection in ticks: full on joining and on entering another level, counted down each tick. */
    private int spawnInvulnerableTime = 60;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.stats = new ServerStatsCounter(server, null);
    }

    @Override public void tick() {
        super.tick();
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ServerStatsCounter getStats() { return stats; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean hasDisconnected() { return disconnected; }
    /** Called when the connection goes away. */
    public void disconnect() { disconnected = true; ejectPassengers(); }
    @Override public boolean isChangingDimension() { return changingDimension; }

    /** Changes the game mode and resets the abilities to that mode's; false if it already was that mode. */
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        Abilities abilities = getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.invulnerable = abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.flying = type == GameType.SPECTATOR || abilities.flying && abilities.mayfly;
        abilities.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        onUpdateAbilities();
        return true;
    }

    /** The stand-in has no chat window; messages go to the log. */
    public void sendSystemMessage(Component message, boolean overlay) {
        LOGGER.info("[to {}{}] {}", getGameProfile().getName(), overlay ? ", action bar" : "", message.getString());
    }
    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    /**
     * Moves the player, into another level if needed (removed from the old level's players, added to
     * the new one, this process's client following its player there, PlayerChangedDimensionEvent
     * posted). Relative flags add to the current values.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (relative.contains(RelativeMovement.X)) x += getX();
        if (relative.contains(RelativeMovement.Y)) y += getY();
        if (relative.contains(RelativeMovement.Z)) z += getZ();
        if (relative.contains(RelativeMovement.Y_ROT)) yRot += getYRot();
        if (relative.contains(RelativeMovement.X_ROT)) xRot += getXRot();
        ServerLevel from = serverLevel();
        if (level == from) {
            moveTo(x, y, z, yRot, xRot);
            return true;
        }
        changingDimension = true;
        try {
            ResourceKey<Level> fromKey = from.dimension();
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            spawnInvulnerableTime = 60;
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            Minecraft client = FMLEnvironment.dist.isClient() ? Minecraft.getInstance() : null;
            if (client != null && client.player != null && client.player.getUUID().equals(getUUID())) client.respawn(level);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, level.dimension()));
        } finally {
            changingDimension = false;
        }
        return true;
    }
}
