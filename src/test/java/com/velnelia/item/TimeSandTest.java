/*
 * I1 Time Sand: a right-clicked block falls as time sand and keeps falling after it lands; the
 * anvil turns a lone damageable item into a repaired unbreakable one.
 */
package com.velnelia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.temporal.TimeSandBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

import org.junit.jupiter.api.Test;

class TimeSandTest {
    private final ServerLevel level = ItemHost.START.server.overworld();
    /**
     * These two shared states are placed into and compared against blocks in every test.
     */
    private static final BlockState STONE = Blocks.STONE.defaultBlockState(), AIR = Blocks.AIR.defaultBlockState();

    private List<FallingBlockEntity> fallingAt(BlockPos pos) {
        // Finds falling block entities inside the block's cell, grown by half a block on each
        // side.
        return level.getEntitiesOfClass(FallingBlockEntity.class, new AABB(pos).inflate(0.5));
    }

    @Test
    void clickedBlockFallsAndFallsAgainAfterLanding() {
        BlockPos pos = new BlockPos(41_000, 90, 41_000);
        level.setBlock(pos, STONE, Block.UPDATE_ALL);
        // The barrier beside the stone serves as the unbreakable block.
        level.setBlock(pos.east(), Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = ItemHost.join("SandUser", level, Vec3.atCenterOf(pos.above(2)),
                new ItemStack(ChronoItemRegistry.TIME_SAND.get(), 3));
        try {
            // Clicking the stone's top face marks it. The event is canceled with CONSUME, yet the
            // sand count stays at 3.
            var event = ItemHost.click(player, pos);
            assertEquals(InteractionResult.CONSUME, event.getCancellationResult());
            assertTrue(event.isCanceled());
            assertEquals(3, player.getMainHandItem().getCount(), "marking does not use up sand");
            assertFalse(ItemHost.click(player, pos.east()).isCanceled(), "an unbreakable block cannot be marked");

            // One tick turns the marked block into a falling entity that carries the stone, and
            // leaves air in its place.
            ItemHost.START.tick(1);
            assertTrue(level.getBlockState(pos).isAir());
            FallingBlockEntity falling = fallingAt(pos).getFirst();
            assertEquals(STONE, falling.getBlockState());

            // Vanilla's FallingBlockEntity.tick places the landed block, then TimeSandFallingBlockMixin
            // calls TimeSandBlocks.landed; the stand-in applies no mixins, so the hook is called here.
            BlockPos landing = pos.below(6);
            // Stone is placed six blocks below, the falling entity is removed, and landed is
            // called for that spot. On the next tick the landed block falls again.
            level.setBlock(landing, STONE, Block.UPDATE_ALL);
            falling.discard();
            TimeSandBlocks.landed(level, landing, falling);
            ItemHost.START.tick(1);
            assertTrue(level.getBlockState(landing).isAir(), "the landed block falls on");
            // The falling entities this test created are removed.
            fallingAt(landing).forEach(FallingBlockEntity::discard);
        } finally {
            ItemHost.leave(player);
        }
    }

    @Test
    void markWaitsForItsSupportToGo() {
        BlockPos pos = new BlockPos(41_010, 90, 41_000);
        level.setBlock(pos, STONE, Block.UPDATE_ALL);
        level.setBlock(pos.below(), STONE, Block.UPDATE_ALL);
        // mark returns true for stone resting on stone.
        assertTrue(TimeSandBlocks.mark(level, pos));
        ItemHost.START.tick(1);
        assertEquals(STONE, level.getBlockState(pos), "a supported mark stays put");
        // Block changes reach TimeSandBlocks.changed through ChronalBlockReplacementMixin
        // (LevelChunk.setBlockState); the stand-in applies no mixins, so the hook is called here.
        level.setBlock(pos.below(), AIR, Block.UPDATE_ALL);
        // changed receives the old and new states, STONE then AIR, of the block under the mark. On
        // the next tick the mark, now unsupported, falls.
        TimeSandBlocks.changed(level, pos.below(), STONE, AIR);
        ItemHost.START.tick(1);
        assertTrue(level.getBlockState(pos).isAir(), "losing its support starts the fall");
        fallingAt(pos).forEach(FallingBlockEntity::discard);
    }

    @Test
    void anvilMakesALoneDamagedItemUnbreakable() {
        ItemStack sword = new ItemStack(Items.NETHERITE_SWORD);
        // A netherite sword with 500 damage goes in the left slot, and four time sand go in the
        // right.
        sword.setDamageValue(500);
        ItemStack sand = new ItemStack(ChronoItemRegistry.TIME_SAND.get(), 4);
        // The anvil event is posted with "Keeper" as the name. The output is the same sword, fully
        // repaired, and it carries both unbreakable components.
        var event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(sword, sand, "Keeper", 0, ItemHost.START.player));
        ItemStack out = event.getOutput();
        assertTrue(out.is(Items.NETHERITE_SWORD) && out.getDamageValue() == 0 && out.has(DataComponents.UNBREAKABLE)
                && out.has(ChronoItemRegistry.SAND_UNBREAKABLE.get()));
        assertEquals("Keeper", out.getHoverName().getString());
        // The repair costs 30 levels and uses 1 of the 4 sand.
        assertEquals(30, event.getCost());
        assertEquals(1, event.getMaterialCost());
        // The output is a separate stack, so the left sword still has 500 damage.
        assertEquals(500, sword.getDamageValue(), "the left input is untouched");
        // A stack of two swords and a clock both give empty output, because the recipe needs a
        // single damageable item.
        for (ItemStack left : List.of(sword.copyWithCount(2), new ItemStack(Items.CLOCK))) {
            assertTrue(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, sand, null, 0, ItemHost.START.player))
                    .getOutput().isEmpty(), "no recipe for " + left);
        }
    }
}
