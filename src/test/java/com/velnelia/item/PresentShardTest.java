/*
 * I3 Present Shard: used in the grid it recalls the player beside the exit portal, used in a
 * time branch it returns the player by the branch's gate in the grid; elsewhere it does nothing.
 */
package com.velnelia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.branch.BranchSave;
import com.velnelia.branch.BranchWorlds;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.tesseract.GridSpace;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PresentShardTest {
    /**
     * The grid dimension, where the recall lands in both tests.
     */
    private final ServerLevel grid = ItemHost.START.server.getLevel(GridSpace.DIMENSION);

    private static ServerPlayer holder(String name, ServerLevel level, Vec3 pos) {
        // Joins a player holding a single Present Shard, so the count after a use shows whether
        // the shard was consumed.
        return ItemHost.join(name, level, pos, new ItemStack(ChronoItemRegistry.PRESENT_SHARD.get()));
    }

    private static InteractionResult use(ServerPlayer player) {
        // Calls the held item's use directly and keeps only the interaction result.
        return player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND).getResult();
    }

    @Test
    void recallsFromTheGridToTheExitPortal() {
        ServerPlayer player = holder("ShardRecall", grid, Vec3.atBottomCenterOf(GridSpace.HOME.offset(192, 0, 128)));
        // A second holder stands in the overworld, which is neither the grid nor a branch.
        ServerPlayer outside = holder("ShardOutside", ItemHost.START.server.overworld(), new Vec3(41_200, 90, 41_000));
        try {
            // Outside those places the shard passes without acting.
            assertEquals(InteractionResult.PASS, use(outside));
            player.setGameMode(GameType.SPECTATOR);
            // In spectator mode the use fails and the shard is kept, so the count stays at 1.
            assertEquals(InteractionResult.FAIL, use(player), "a spectator is not recalled");
            assertEquals(1, player.getMainHandItem().getCount());
            player.setGameMode(GameType.SURVIVAL);
            // Back in survival, the use consumes the shard and moves the player, still in the
            // grid, to within 3 blocks of the spot two blocks east of the exit.
            assertEquals(InteractionResult.CONSUME, use(player));
            assertEquals(0, player.getMainHandItem().getCount(), "the shard is used up");
            assertEquals(grid, player.level());
            assertTrue(player.position().distanceTo(Vec3.atBottomCenterOf(GridSpace.EXIT.east(2))) < 3, "by the exit: " + player.position());
        } finally {
            ItemHost.leave(player);
            ItemHost.leave(outside);
        }
    }

    @Test
    void recallsFromABranchToItsGateInTheGrid() {
        // A branch of this test's own root, whose gate is the home node.
        BranchSave.Entry entry = BranchSave.of(ItemHost.START.server)
                .discover(GridSpace.HOME.offset(64 * 37, -64, 64 * 37), GridSpace.HOME, grid.getSeed());
        // Opening the branch gives a live level, and the player joins at its spawn.
        ServerLevel branch = BranchWorlds.open(ItemHost.START.server, entry);
        ServerPlayer player = holder("ShardBranch", branch, Vec3.atBottomCenterOf(branch.getSharedSpawnPos()));
        try {
            assertEquals(InteractionResult.CONSUME, use(player));
            assertEquals(grid, player.level());
            // The player must land within 12 blocks of the home node's centre, which is the gate
            // passed to discover when the branch was made.
            assertTrue(player.position().distanceTo(Vec3.atCenterOf(GridSpace.HOME)) < 12, "by the gate: " + player.position());
        } finally {
            ItemHost.leave(player);
        }
    }
}
