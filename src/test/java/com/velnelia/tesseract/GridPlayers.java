/*
 * Players of the tesseract tests: they log in as a login would, enter the grid through
 * AxisWorld.enterGrid and move as an accepted move packet from their client would.
 */
package com.velnelia.tesseract;

import com.mojang.authlib.GameProfile;
import com.velnelia.StandInStart;
import com.velnelia.axis.AxisWorld;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

public final class GridPlayers {
    static final StandInStart START = StandInStart.shared();
    static final ServerLevel GRID = START.server.getLevel(GridSpace.DIMENSION);

    private GridPlayers() {
    }

    static ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(START.server, START.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.connection = new ServerGamePacketListenerImpl(new Connection(), player);
        START.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * A player standing at GridSpace.START in the home node. Encounter spawning is off until it
     * leaves unless asked for: the residents would otherwise fight it.
     */
    static ServerPlayer inGrid(String name) {
        return inGrid(name, false);
    }

    static ServerPlayer inGrid(String name, boolean encounters) {
        GRID.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(encounters);
        ServerPlayer player = join(name);
        AxisWorld.enterGrid(player);
        player.setOnGround(true);
        return player;
    }

    /**
     * Sends the shared player (the local client's) into the grid; returns the undo, which puts it
     * back where it was and drops what the grid stored on it.
     */
    public static Runnable sharedInGrid() {
        ServerPlayer player = START.player;
        ServerLevel from = player.serverLevel();
        Vec3 before = player.position();
        GRID.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false);
        AxisWorld.enterGrid(player);
        return () -> {
            player.setShiftKeyDown(false);
            GridGravity.clearFlip(player);
            GridLimits.transfer(player, from, before, 0, 0);
            for (String key : new String[] {"velnelia.grid_axial_anchor", GridTravel.LAYER, "velnelia.axis_portal_ready_at"})
                player.getPersistentData().remove(key);
            GRID.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(true);
        };
    }

    /** Logs the player out and discards the mobs encounter spawns put around it. */
    static void leave(ServerPlayer player) {
        if (GridSpace.insideDimension(player))
            GRID.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(260)).forEach(Mob::discard);
        START.server.getPlayerList().remove(player);
        GRID.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(true);
    }

    /** The client reports the feet at x, y, z on the ground; then a tick runs. */
    static void step(ServerPlayer player, double x, double y, double z) {
        player.setPos(x, y, z);
        player.setOnGround(true);
        START.tick(1);
    }

    /** The node GridTravel remembers for the player. */
    static BlockPos node(ServerPlayer player) {
        return BlockPos.of(player.getPersistentData().getLong("velnelia.grid_axial_anchor"));
    }
}
