/*
 * B3 Forthcoming Oracle, entered through a test-arena gate placed in the overworld: the oracle
 * dodges blows while attacking; after a bag of attacks it shuffles three books, and picking the
 * real one brings it down into the open window where damage to the ward floor adds a seal; its
 * death drops the loot and finishes the arena, whose victory gate returns the player to where the
 * gate was used. Test gates keep their room until the gate is removed.
 */
package com.velnelia.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.ForthcomingFight;
import com.velnelia.entity.GridBoss;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.tesseract.ForthcomingArena;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBossArenas;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the oracle fight from an overworld gate: each test builds a gate with Rig.gate, creates
 * its own player standing just south of it, and right-clicks the gate to move into the arena
 * dimension, then reads the room root back from the player's persistent data. The first test ticks
 * the server, killing tagged summons, until the oracle reaches its choice stage, then checks the
 * book pick, the ward floor, the loot and the way home. The second test compares the stored root
 * across clicks to show that a room belongs to one gate block. Each test assigns the player field,
 * and cleanUp removes that player from the player list afterwards.
 */
class ForthcomingOracleTest {
    /**
     * Persistent-data key under which the gate stores the arena room's root as a packed BlockPos
     * long; the return trip must remove it.
     */
    static final String ROOT = "velnelia.boss_arena_root";
    final ServerLevel overworld = Rig.OVERWORLD;
    /**
     * Assigned by each test; it stays null if a test fails before creating its player.
     */
    ServerPlayer player;

    @AfterEach
    void cleanUp() {
        // Rig.leave skips null, so a test that failed before creating its player does not fail
        // again here.
        Rig.leave(player);
    }

    @Test
    void testGateLeadsToTheOracleWhosePickedBookOpensASealedWindowAndWhoseDeathLetsThePlayerHome() {
        // Rig.gate also lays stone under pos.south(), so home, the bottom centre of that block,
        // has ground beneath it.
        BlockPos gate = Rig.gate(new BlockPos(21_000, 70, -21_000), GridBlocks.FORTHCOMING_GATE.get());
        // The victory gate must put the player back at exactly this Vec3, which the final
        // assertEquals compares.
        Vec3 home = Vec3.atBottomCenterOf(gate.south());
        player = Rig.player("OracleFighter", overworld, home);
        // CONSUME means the gate handled the click; the player is now in the arena level, so the
        // next line reads its level instead of overworld.
        assertEquals(InteractionResult.CONSUME, Rig.rightClick(player, gate));
        ServerLevel arena = player.serverLevel();
        assertEquals(GridBossArenas.Arena.TACHYON.dimension(), arena.dimension());
        // Decoding the stored long rebuilds the ForthcomingArena whose bounds() scopes every
        // entity query below.
        BlockPos root = BlockPos.of(player.getPersistentData().getLong(ROOT));
        ForthcomingArena room = new ForthcomingArena(root);
        List<GridBoss> bosses = arena.getEntitiesOfClass(GridBoss.class, room.bounds());
        assertEquals(1, bosses.size(), "the gate spawns the oracle");
        GridBoss oracle = bosses.getFirst();

        // Thirty ticks with a condition that never holds only advance the fight before the dodge
        // check.
        Rig.tickUntil(30, player, () -> false);
        // hurt returns false for a refused blow, and the unchanged full health confirms nothing
        // landed.
        assertFalse(oracle.hurt(Rig.melee(player), 40), "the attacking oracle dodges");
        assertEquals(oracle.getMaxHealth(), oracle.getHealth());
        // Summons are cleared as they come, so the bag of attacks ends in the book shuffle.
        assertTrue(Rig.tickUntil(2000, player, () -> {
            // Each tick, mobs tagged velnelia.oracle_summon inside the room are killed before the
            // stage is read, so the loop ends as soon as CHOOSE is reached, within 2000 ticks.
            arena.getEntitiesOfClass(Mob.class, room.bounds(), mob -> mob.getTags().contains("velnelia.oracle_summon"))
                    .forEach(Rig::kill);
            return oracle.oracleStage() == ForthcomingFight.CHOOSE;
        }), "the shuffle offers a choice");
        // Three GridBoss entities in the room are the oracle and two mirages, so striking the
        // oracle field itself picks the real book.
        assertEquals(3, arena.getEntitiesOfClass(GridBoss.class, room.bounds()).size(), "the oracle and two mirages");
        // In CHOOSE a blow on the real oracle counts as the pick: hurt reports true, yet the next
        // line shows health still full.
        assertTrue(oracle.hurt(Rig.melee(player), 5), "the real book is picked");
        assertEquals(oracle.getMaxHealth(), oracle.getHealth(), "a pick deals no damage");
        // vulnerable() turns true once the descent ends in the open window, within 20 ticks.
        assertTrue(Rig.tickUntil(20, player, oracle::vulnerable), "it descends into the open window");
        assertEquals(1, arena.getEntitiesOfClass(GridBoss.class, room.bounds()).size(), "mirages gone");
        Rig.move(player, arena, oracle.position().add(2, 0, 0));
        assertTrue(oracle.hurt(Rig.melee(player), 300));
        // Health ends at 500 within 0.01, the ward floor that this blow stops at.
        assertEquals(500, oracle.getHealth(), 0.01, "damage stops at the ward floor");
        // oracleSeals() is a bit set; a bit count of 1 means exactly one seal was added by this
        // floor hit.
        assertEquals(1, Integer.bitCount(oracle.oracleSeals()), "reaching the floor adds a seal");

        // Rig.kill hurts with GENERIC_KILL damage of Float.MAX_VALUE; the room must record the
        // defeat at once, before the death sequence removes the entity.
        Rig.kill(oracle);
        assertTrue(room.defeated(arena));
        assertTrue(Rig.tickUntil(120, player, oracle::isRemoved));
        // The bounds are widened by 8 so items thrown past the room are counted too; Rig.loot sums
        // stack counts per item.
        Map<Item, Integer> loot = Rig.loot(arena, room.bounds().inflate(8));
        assertEquals(8, loot.get(ChronoItemRegistry.CHRONOMALY_SHARD.get()));
        assertEquals(1, loot.get(GridBlocks.TACHYON_CORE.get().asItem()));
        assertTrue(loot.get(ChronoItemRegistry.UNWRITTEN_PAGE.get()) >= 7, "pages scattered over the floor");
        assertTrue(arena.getBlockState(room.victoryExit()).is(GridBlocks.FORTHCOMING_GATE.get()), "victory gate");

        assertEquals(InteractionResult.CONSUME, Rig.rightClick(player, room.victoryExit()));
        assertEquals(overworld, player.level());
        // An exact match: the return lands on the stored spot, not merely near it.
        assertEquals(home, player.position());
        assertFalse(player.getPersistentData().contains(ROOT));
        // Both the root key and the test-arena return key are gone, so a later gate use starts
        // with no arena state.
        assertFalse(player.getPersistentData().contains("velnelia.test_arena_return"));
    }

    @Test
    void aTestGateKeepsItsRoomUntilRemovedAndTheEyeGateOpensNoTestArena() {
        BlockPos pos = new BlockPos(22_000, 70, -21_000);
        Rig.gate(pos, GridBlocks.PRIMEVAL_GATE.get());
        Vec3 home = Vec3.atBottomCenterOf(pos.south());
        player = Rig.player("GateKeeper", overworld, home);
        Rig.rightClick(player, pos);
        long first = player.getPersistentData().getLong(ROOT);
        // No result check on the click; the player's new dimension shows the gate led into the
        // STASIS arena.
        assertEquals(GridBossArenas.Arena.STASIS.dimension(), player.level().dimension());
        // Back in the overworld, so the next click is a second use of the same gate block.
        Rig.move(player, overworld, home);
        Rig.rightClick(player, pos);
        assertEquals(first, player.getPersistentData().getLong(ROOT), "same gate, same room");
        // Discarding every non-player entity within 60 blocks of the player removes the boss the
        // room spawned, so it does not keep ticking afterwards.
        Rig.clear(player.level(), player.getBoundingBox().inflate(60)); // the room's boss

        Rig.move(player, overworld, home);
        // Setting stone and then the gate again replaces the block, which the gate treats as a new
        // gate owning a fresh room.
        Rig.gate(pos, Blocks.STONE);
        Rig.gate(pos, GridBlocks.PRIMEVAL_GATE.get());
        Rig.rightClick(player, pos);
        Rig.clear(player.level(), player.getBoundingBox().inflate(60));
        assertNotEquals(first, player.getPersistentData().getLong(ROOT), "a replaced gate gets a fresh room");

        Rig.move(player, overworld, home);
        Rig.gate(pos, GridBlocks.BOSS_GATE.get());
        // PASS means the BOSS_GATE did not handle the click, so no arena opens and the player
        // stays in the overworld.
        assertEquals(InteractionResult.PASS, Rig.rightClick(player, pos));
        assertEquals(overworld, player.level());
    }
}
