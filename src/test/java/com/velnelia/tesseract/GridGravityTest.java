/*
 * G4: oriented gravity — the flip jump the client reports with GridJumpPayload, wall turns through
 * GridGravity.acceptInput, and the Non-Euclidean Charm's wall walk outside the grid.
 */
package com.velnelia.tesseract;

import static com.velnelia.tesseract.GridPlayers.START;
import static com.velnelia.tesseract.GridPlayers.step;
import static org.junit.jupiter.api.Assertions.*;

import com.velnelia.client.GridVisuals;
import com.velnelia.network.GridJumpPayload;
import com.velnelia.registry.ChronoItemRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

class GridGravityTest {
    /**
     * A wall-turn input code: the WALL_STEP base plus the direction's 3D data value, 5 for east.
     */
    private static final int EAST = GridJumpPayload.WALL_STEP + Direction.EAST.get3DDataValue();

    @Test
    void aSneakingFlipJumpFromTheClientTurnsGravityToTheCeiling() {
        // The undo returned here is run in finally, so the shared player leaves the grid even when
        // an assertion fails.
        Runnable back = GridPlayers.sharedInGrid();
        ServerPlayer player = START.player;
        LocalPlayer local = Minecraft.getInstance().player;
        // The client copy's position is saved because it is moved below, and it is restored in
        // finally.
        Vec3 clientAt = local.position();
        try {
            player.setOnGround(true);
            START.tick(2);
            // A plain jump report arrives while the player is not sneaking, so gravity has to stay
            // down.
            PacketDistributor.sendToServer(new GridJumpPayload(GridJumpPayload.JUMP));
            assertEquals(Direction.DOWN, GridGravity.down(player), "no flip without sneaking");
            // The flip request goes from the client side. One tick later the server has turned
            // gravity to the ceiling.
            GridVisuals.requestFlip();
            START.tick(1);
            assertEquals(Direction.UP, GridGravity.down(player));
            // The client copy is moved to the server player's position first, so the query on the
            // client copy is made at the same place.
            local.setPos(player.position());
            assertEquals(Direction.UP, GridGravity.down(local), "synced to the client's copy");
        } finally {
            back.run();
            local.setPos(clientAt);
        }
    }

    @Test
    void aWallTurnMakesTheNearbyWallTheFloor() {
        ServerPlayer player = GridPlayers.inGrid("Wallwalker");
        try {
            // The floor lock taken on arrival holds while walking up to the east wall.
            for (double x = 8.5; x <= 15.5; x += 0.5) step(player, x, 57, 12.5);
            // The player stands at x 15.5 and the west wall is at the far side of the room, near x
            // 0, so a west turn is refused.
            GridGravity.acceptInput(player, GridJumpPayload.WALL_STEP + Direction.WEST.get3DDataValue());
            assertEquals(Direction.DOWN, GridGravity.down(player), "the west wall is out of reach");
            GridGravity.acceptInput(player, EAST);
            assertEquals(Direction.EAST, GridGravity.down(player));
            // The wall face is at x 16. Take away half the 1.8 height, 0.9, and a 0.0005 margin,
            // and the feet end at 15.0995.
            assertEquals(15.0995, player.getX(), 1e-4, "half a height plus a margin off the wall");
            // With gravity east, the box's 1.8 height lies along x.
            assertEquals(1.8, GridGravity.bounds(player).getXsize(), 1e-6, "box along the new gravity");
            // One more tick shows the turn holds through the player tick and is not undone by it.
            START.tick(1);
            assertEquals(Direction.EAST, GridGravity.down(player));
        } finally {
            GridPlayers.leave(player);
        }
    }

    @Test
    void theCharmAttachesAPlayerToAWallOutsideTheGridUntilItSneaks() {
        // A player joined without entering the grid, so it stays in the overworld.
        ServerPlayer player = GridPlayers.join("Charmed");
        var level = player.serverLevel();
        // A floor and, at its east edge, a wall higher than the player.
        Iterable<BlockPos> floor = BlockPos.betweenClosed(4998, 99, 4998, 5002, 99, 5002);
        // Three blocks from y 100 to 102, taller than the player's 1.8.
        Iterable<BlockPos> wall = BlockPos.betweenClosed(5002, 100, 4998, 5002, 102, 5002);
        floor.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState()));
        wall.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState()));
        try {
            // The feet stand on the floor at y 99, half a block from the wall's west face at x
            // 5002.
            player.setPos(5001.5, 100, 5000.5);
            player.setOnGround(true);
            GridGravity.acceptInput(player, EAST);
            assertEquals(Direction.DOWN, GridGravity.down(player), "no charm equipped");
            // The charm goes straight into slot 0 of the "charm" curios handler; orElseThrow fails
            // the test if either is missing.
            CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("charm").orElseThrow()
                    .getStacks().setStackInSlot(0, new ItemStack(ChronoItemRegistry.NON_EUCLIDEAN_CHARM.get()));
            GridGravity.acceptInput(player, EAST);
            assertEquals(Direction.EAST, GridGravity.down(player));
            // 5002 minus the 0.9 half height minus the margin gives 5001.099, within the 1e-3
            // tolerance.
            assertEquals(5001.099, player.getX(), 1e-3, "sole just off the wall");
            START.tick(1);
            assertEquals(Direction.EAST, GridGravity.down(player));
            // Sneaking is reported the way a client reports it, as a shift-key command handled by
            // the player's connection.
            player.connection.handle(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY));
            START.tick(1);
            assertEquals(Direction.DOWN, GridGravity.down(player), "sneaking drops the charm");
        } finally {
            // The test blocks are removed before the player leaves, so other tests do not find
            // this floor and wall.
            floor.forEach(pos -> level.removeBlock(pos, false));
            wall.forEach(pos -> level.removeBlock(pos, false));
            GridPlayers.leave(player);
        }
    }
}
