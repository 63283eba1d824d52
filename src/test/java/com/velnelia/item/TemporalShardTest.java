/*
 * I2 Temporal Shards: the fast (6.0) and slow (0.1) shards set a block's or a creature's time
 * rate, which the game then runs at; marked blocks are tinted on tracking clients.
 */
package com.velnelia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.client.ChronalBlockColors;
import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridBoss;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.temporal.ChronalRates;
import com.velnelia.temporal.TemporalDilationPlayerMovement;
import com.velnelia.tesseract.GridBossArenas;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class TemporalShardTest {
    /**
     * Every test in this class runs in the overworld of the shared server.
     */
    private final ServerLevel level = ItemHost.START.server.overworld();

    /**
     * The stack holds two shards, so one use leaves a count of 1 to check.
     */
    private static ItemStack shards(boolean fast) {
        return new ItemStack(fast ? ChronoItemRegistry.TEMPORAL_SHARD_FAST.get() : ChronoItemRegistry.TEMPORAL_SHARD_SLOW.get(), 2);
    }

    private static boolean use(ServerPlayer player, Entity target) {
        // The entity-interact event is posted directly. The result is whether a handler canceled
        // it, which the tests read as the shard having taken effect.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled();
    }

    @Test
    void shardMarksABlockAndTintsItOnTheTrackingClient() {
        // Near the shared player, whose local client tracks the chunk.
        BlockPos pos = ItemHost.START.player.blockPosition().offset(5, 40, 5);
        // The stone sits 5 east, 40 up and 5 south of the shared player, so that player's client
        // tracks its chunk.
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = ItemHost.join("ShardBlockUser", level, Vec3.atCenterOf(pos.above(2)), shards(true));
        try {
            // Clicking the stone's top face is canceled, spends one shard and marks the block at
            // SHARD_FAST.
            var event = ItemHost.click(player, pos);
            assertTrue(event.isCanceled());
            assertEquals(1, player.getMainHandItem().getCount(), "one shard is spent");
            assertEquals(ChronalRates.SHARD_FAST, ChronalRates.blockRate(level, pos));
            // The tint is read from the client's level, so this checks that the mark reached the
            // tracking client. A fast mark shows blue.
            assertEquals(EpochPalette.BLUE, ChronalBlockColors.tint(Minecraft.getInstance().level, pos));
            // Clicking the same marked block a second time fails.
            assertEquals(InteractionResult.FAIL, ItemHost.click(player, pos).getCancellationResult());
            assertEquals(1, player.getMainHandItem().getCount(), "the same mark again spends nothing");

            // Replacing the stone with dirt makes blockRate return 1.0, the normal rate, right
            // away.
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(1.0, ChronalRates.blockRate(level, pos), "a mark holds only for its block");
            // Block changes reach ChronalRates.removeBlock through ChronalBlockReplacementMixin; the
            // stand-in applies no mixins, so the hook is called here.
            ChronalRates.removeBlock(level, pos);
            // After removeBlock, the client's tint for that position is null.
            assertNull(ChronalBlockColors.tint(Minecraft.getInstance().level, pos), "the client drops the tint");
        } finally {
            ItemHost.leave(player);
            // The test block is cleared in finally, even when an assertion fails.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void shardSetsACreaturesTimeRate() {
        // The user stands 2 blocks south of this point and the target player 2 blocks north. The
        // fast mob is placed 4 blocks east.
        Vec3 at = new Vec3(41_100.5, 90, 41_000.5);
        ServerPlayer player = ItemHost.join("ShardMobUser", level, at.add(0, 0, 2), shards(false));
        ServerPlayer other = ItemHost.join("ShardTarget", level, at.add(0, 0, -2), ItemStack.EMPTY);
        ChronomalyEntity slow = new ChronomalyEntity(ChronoEntityTypeRegistry.CHRONOMALY.get(), level);
        ChronomalyEntity fast = new ChronomalyEntity(ChronoEntityTypeRegistry.CHRONOMALY.get(), level);
        try {
            for (ChronomalyEntity mob : new ChronomalyEntity[] {slow, fast}) {
                // The fast mob goes 4 blocks east of the point and the slow mob at the point
                // itself.
                mob.setPos(at.add(mob == fast ? 4 : 0, 0, 0));
                mob.setNoAi(true);
                level.addFreshEntity(mob);
                // Effects age once per tick the creature actually runs: its clock.
                mob.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 1000));
            }
            // The slow shard goes on the slow mob. A fresh stack of two fast shards is then given
            // for the fast mob.
            assertTrue(use(player, slow));
            assertEquals(1, player.getMainHandItem().getCount());
            player.setItemSlot(EquipmentSlot.MAINHAND, shards(true));
            assertTrue(use(player, fast));
            // The slow mark tints gold.
            assertEquals(EpochPalette.GOLD, ChronalRates.entityTint(slow));
            // Over these 10 ticks, the fast mob at rate 6.0 runs 60 ticks, so its effect drops
            // from 1000 to 940. The slow mob at 0.1 runs about one tick, so at least 999 remains.
            ItemHost.START.tick(10);
            assertEquals(1000 - 60, fast.getEffect(MobEffects.WATER_BREATHING).getDuration(), "six ticks a tick");
            assertTrue(slow.getEffect(MobEffects.WATER_BREATHING).getDuration() >= 1000 - 1, "one tick in ten");

            // The boss is never added to the level. The interaction alone must be refused.
            GridBoss boss = new GridBoss(ChronoEntityTypeRegistry.FORTHCOMING.get(), level, GridBossArenas.Arena.TACHYON);
            assertFalse(use(player, boss), "bosses keep their own time");
            // A fast shard on the other player sets that player's rate to 6.0, which slowFactor
            // shows after one tick.
            assertTrue(use(player, other));
            ItemHost.START.tick(1);
            assertEquals(6.0, TemporalDilationPlayerMovement.slowFactor(other), 1e-9, "a player's rate goes to movement");
        } finally {
            slow.discard();
            fast.discard();
            ItemHost.leave(player);
            ItemHost.leave(other);
        }
    }
}
