/*
 * W2 Fourth Axis: an axis portal takes a player into the grid and the grid's exit portal back to
 * where they entered, the way back survives the player being cloned, and the legacy fourth_axis
 * dimension, loaded with its AxisChunkGenerator, forwards its visitors into the grid.
 */
package com.velnelia.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.velnelia.StandInStart;
import com.velnelia.axis.AxisChunkGenerator;
import com.velnelia.axis.AxisWorld;
import com.velnelia.tesseract.GridSpace;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AxisWorldTest {
    private static final StandInStart START = StandInStart.shared();
    private final ServerLevel overworld = START.server.overworld();
    private final ServerLevel grid = START.server.getLevel(GridSpace.DIMENSION);
    private final GameProfile profile = new GameProfile(UUID.randomUUID(), "Axer");
    private ServerPlayer walker = join(new ServerPlayer(START.server, overworld, profile));

    private static ServerPlayer join(ServerPlayer player) {
        // Mobs other tests leave around the grid's home must not end the walk.
        player.getAbilities().invulnerable = true;
        player.connection = new ServerGamePacketListenerImpl(new Connection(), player);
        START.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    @AfterEach
    void leave() {
        START.server.getPlayerList().remove(walker);
    }

    /** A folded portal on a stone floor at x, z; the player steps into it and is taken to the grid. */
    private void enterThroughPortal(int x, int z) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            overworld.setBlockAndUpdate(new BlockPos(x + dx, 99, z + dz), Blocks.STONE.defaultBlockState());
        // The step AxisBlackHoleMixin takes when a folded black hole lands.
        assertTrue(AxisWorld.completePortal(overworld, new Vec3(x + 0.5, 100, z + 0.5), 0F));
        assertFalse(AxisWorld.completePortal(overworld, new Vec3(x + 1.5, 100, z + 0.5), 0F), "never two side by side");
        walker.teleportTo(x + 0.5, 100, z + 1);
        START.tick(2);
        assertSame(grid, walker.level(), "the portal leads into the grid");
        assertEquals(GridSpace.START, walker.blockPosition());
    }

    /** Stands on the grid's exit portal for the given ticks. */
    private void standOnExitPortal(int ticks) {
        walker.teleportTo(GridSpace.EXIT.getX() + 0.5, GridSpace.EXIT.getY(), GridSpace.EXIT.getZ() + 0.5);
        START.tick(ticks);
    }

    @Test
    void portalLeadsIntoTheGridAndItsExitBackBehindTheEntrancePortal() {
        enterThroughPortal(6000, 6000);
        standOnExitPortal(2);
        assertSame(grid, walker.level(), "a fresh arrival is not sent straight back");
        START.tick(70);
        assertSame(overworld, walker.level());
        // 2.5 blocks behind the portal, which faces +Z.
        assertEquals(new Vec3(6000.5, 100, 5998.0), walker.position());
    }

    @Test
    void wayBackSurvivesThePlayerBeingCloned() {
        enterThroughPortal(6100, 6000);
        ServerPlayer clone = new ServerPlayer(START.server, grid, profile);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, walker, true));
        START.server.getPlayerList().remove(walker);
        walker = join(clone);
        standOnExitPortal(70);
        assertSame(overworld, walker.level());
        assertEquals(new Vec3(6100.5, 100, 5998.0), walker.position());
    }

    @Test
    void fourthAxisLoadsWithItsGeneratorAndForwardsIntoTheGrid() {
        ServerLevel legacy = START.server.getLevel(AxisWorld.LEGACY);
        assertInstanceOf(AxisChunkGenerator.class, legacy.getChunkSource().getGenerator());
        walker.teleportTo(legacy, 0.5, 64, 0.5, Set.of(), 0, 0);
        START.tick(1);
        assertSame(grid, walker.level(), "a visitor of the old dimension is sent on into the grid");
        assertEquals(GridSpace.START, walker.blockPosition());
    }
}
