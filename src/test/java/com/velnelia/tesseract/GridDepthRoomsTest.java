/*
 * G6: a node's core is the portal into its depth room. The route is built while a player is in
 * the node, crossing the core moves the player in, the client gets the previews, and an opening in
 * the depth room's wall leads back out to the entrance. A refused crossing sends the player back.
 */
package com.velnelia.tesseract;

import static com.velnelia.tesseract.GridPlayers.GRID;
import static com.velnelia.tesseract.GridPlayers.START;
import static com.velnelia.tesseract.GridPlayers.step;
import static org.junit.jupiter.api.Assertions.*;

import com.velnelia.client.GridPortalRendering;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GridDepthRoomsTest {
    @Test
    void theCoreLeadsIntoTheDepthRoomAndAnOpeningLeadsBack() {
        // Previews reach the client handlers only for the local client's player, the shared one.
        Runnable back = GridPlayers.sharedInGrid();
        ServerPlayer player = START.player;
        Minecraft mc = Minecraft.getInstance();
        Vec3 clientAt = mc.player.position();
        BlockPos wall = null;
        try {
            for (int i = 0; i < 12; i++) step(player, 8.5, 57, 12.5);
            GridDepthRooms.Room home = GridDepthRooms.of(GRID).find(GridSpace.HOME);
            assertTrue(home.route().ready, "built within a few ticks");
            BlockPos inner = home.atDepth(1).node();
            assertEquals(GridBlocks.GLASS.get(), GRID.getBlockState(inner.offset(0, -8, 3)).getBlock(), "room shell");

            for (double z = 14.5; z >= 10.5; z -= 0.5) step(player, 8.5, 63.6, z);
            assertEquals(inner, GridSpace.center(player.blockPosition()), "through the core");
            assertEquals(inner, GridPlayers.node(player));
            assertEquals(Direction.SOUTH, GridGravity.down(player), "lands on the face it crossed");
            mc.player.setPos(player.getX(), player.getY(), player.getZ());
            assertEquals(inner, GridPortalRendering.horizonRoom(), "client preview of the depth room");

            // After the arrival cooldown, a broken wall panel is a way out.
            Vec3 landed = player.position();
            for (int i = 0; i < 10; i++) step(player, landed.x, landed.y, landed.z);
            wall = inner.offset(0, 0, 8);
            GRID.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
            step(player, landed.x, landed.y, landed.z + 2);
            assertEquals(GridSpace.HOME, GridPlayers.node(player));
            assertEquals(11.925, GridGravity.body(player).z, 1e-3, "just outside the core's south face");
            mc.player.setPos(player.getX(), player.getY(), player.getZ());
            assertNull(GridPortalRendering.horizonRoom(), "no depth horizon at depth 0");
        } finally {
            if (wall != null) GRID.setBlockAndUpdate(wall, GridBlocks.GLASS.get().defaultBlockState());
            back.run();
            mc.player.setPos(clientAt.x, clientAt.y, clientAt.z);
        }
    }

    @Test
    void aRefusedCrossingPutsThePlayerBackUnderItsOwnGravity() {
        ServerPlayer player = GridPlayers.inGrid("Refused");
        Map<BlockPos, BlockState> kept = new HashMap<>();
        try {
            for (int i = 0; i < 12; i++) step(player, 8.5, 57, 12.5);
            // A depth room filled solid has no standing point, so the core refuses the crossing.
            BlockPos inner = GridDepthRooms.of(GRID).find(GridSpace.HOME).atDepth(1).node();
            for (BlockPos pos : BlockPos.betweenClosed(inner.offset(-7, -7, -7), inner.offset(7, 7, 7))) {
                kept.put(pos.immutable(), GRID.getBlockState(pos));
                GRID.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            }
            Direction down = GridGravity.down(player);
            for (double z = 14.5; z >= 10.5; z -= 0.5) step(player, 8.5, 63.6, z);
            assertEquals(GridSpace.HOME, GridSpace.center(player.blockPosition()), "sent back");
            assertEquals(down, GridGravity.down(player));
        } finally {
            kept.forEach(GRID::setBlockAndUpdate);
            GridPlayers.leave(player);
        }
    }
}
