/*
 * B2 Primeval Hourglass: the gate in the depth-1 room of a seeded west site takes the player into
 * the primeval arena dimension and spawns the boss; a melee blow on the mask opens the window,
 * damage lands only then, the window closes into a drop and a wave whose clearing starts the next
 * phase; death drops the loot and raises the victory gate, which leads back into the grid. The
 * arena dimension is protected.
 */
package com.velnelia.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.GridBoss;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.tesseract.PrimevalArena;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the hourglass fight from a grid site to victory and back, then checks protection of the
 * arena dimension. The first test finds a site whose GridBossArenas site hash answers STASIS,
 * walks the player through the depth-0 entrance into the gate room, clicks the gate and finds the
 * boss within the arena bounds for that root. openMask comes before each damage phase, because
 * body blows are refused while the boss climbs. Killing the wave restarts the climb with the seal
 * count at 1, and death raises an exit that returns the player beside the original gate. The
 * second test puts a fresh player straight into the arena level.
 */
class PrimevalHourglassTest {
    final ServerLevel grid = Rig.START.server.getLevel(GridSpace.DIMENSION);
    ServerPlayer player;

    @AfterEach
    void cleanUp() {
        Rig.leave(player);
    }

    @Test
    void gateOpensTheArenaWhereMaskBlowsOpenWindowsWavesAdvancePhasesAndVictoryLeadsBack() {
        // Scans westward (dx -1) from x 8-64*20, z 8+64*60 for the first root that the
        // package-private site(seed, root) maps to STASIS.
        BlockPos root = Rig.site(grid, GridBossArenas.class, "site", GridBossArenas.Arena.STASIS,
                8 - 64 * 20, 8 + 64 * 60, -1);
        player = Rig.player("HourglassFighter", grid, Vec3.atBottomCenterOf(root.below(6)));
        Rig.tickUntil(40, player, () -> false);
        // The same entrance move as in the eye fight: 0.9 below the core block's centre, with
        // three ticks for the portal.
        Rig.move(player, grid, Vec3.atCenterOf(root.offset(GridSpace.layout(root).core())).subtract(0, 0.9, 0));
        Rig.tickUntil(3, player, () -> false);
        // GridSpace.center maps the player's block to its room's node centre, where the gate block
        // must stand.
        BlockPos gate = GridSpace.center(player.blockPosition());
        assertTrue(grid.getBlockState(gate).is(GridBlocks.PRIMEVAL_GATE.get()), "gate in the depth-1 room");

        assertEquals(InteractionResult.CONSUME, Rig.rightClick(player, gate));
        ServerLevel arena = player.serverLevel();
        assertEquals(GridBossArenas.Arena.STASIS.dimension(), arena.dimension());
        // The gate records the grid site root itself, and that root also selects the arena bounds
        // searched next.
        assertEquals(root.asLong(), player.getPersistentData().getLong("velnelia.boss_arena_root"));
        List<GridBoss> bosses = arena.getEntitiesOfClass(GridBoss.class, GridBossArenas.bounds(GridBossArenas.Arena.STASIS, root));
        assertEquals(1, bosses.size(), "the gate spawns the boss");
        GridBoss boss = bosses.getFirst();
        PrimevalArena room = boss.primevalRoom();

        // Struck right after arrival, while the boss is still climbing.
        assertFalse(boss.hurt(Rig.melee(player), 30), "the climbing hourglass takes no body blows");
        Rig.tickUntil(30, player, () -> false);
        openMask(boss);
        float before = boss.getHealth();
        assertTrue(boss.hurt(Rig.melee(player), 30));
        assertTrue(boss.getHealth() < before, "damage lands in the open window");
        // The window closes on its own within 130 ticks, with no further blows.
        assertTrue(Rig.tickUntil(130, player, () -> !boss.vulnerable()), "the window closes");
        assertFalse(boss.primevalClimbing(), "into the drop");
        Rig.tickUntil(5, player, () -> false);
        // After five ticks for the wave to spawn, PrimevalArena.wave keeps only the room's wave
        // mobs.
        List<Mob> wave = arena.getEntitiesOfClass(Mob.class, room.bounds(), PrimevalArena::wave);
        assertTrue(wave.stream().anyMatch(mob -> mob instanceof GridEncounterMob), "a wave led by a brass sentinel");
        wave.forEach(Rig::kill);
        // Once every wave mob is dead, the climb resumes within 40 ticks, and seal reads 1 for the
        // next phase.
        assertTrue(Rig.tickUntil(40, player, boss::primevalClimbing), "a cleared wave restarts the climb");
        assertEquals(1, boss.seal(), "in the next phase");

        Rig.tickUntil(30, player, () -> false);
        openMask(boss);
        // With the window opened again, health 1 lets the single blow below end the fight.
        boss.setHealth(1);
        Rig.tickUntil(11, player, () -> false);
        assertTrue(boss.hurt(Rig.melee(player), 30));
        assertTrue(Rig.tickUntil(120, player, boss::isRemoved));
        // Loot is counted only inside the room bounds.
        Map<Item, Integer> loot = Rig.loot(arena, room.bounds());
        assertEquals(8, loot.get(ChronoItemRegistry.CHRONOMALY_SHARD.get()));
        assertEquals(1, loot.get(GridBlocks.STASIS_CORE.get().asItem()));
        assertTrue(loot.get(ChronoItemRegistry.TIME_SAND.get()) >= 7, "time sand scattered over the floor");
        assertTrue(room.defeated(arena));
        // activeVictoryExit can return null, hence the assertNotNull that the gate was raised.
        BlockPos exit = room.activeVictoryExit(arena);
        assertNotNull(exit, "victory gate raised");

        assertEquals(InteractionResult.CONSUME, Rig.rightClick(player, exit));
        assertEquals(GridSpace.DIMENSION, player.level().dimension());
        // The player returns to a block whose node centre is the gate it first clicked.
        assertEquals(gate, GridSpace.center(player.blockPosition()), "back beside the gate room's node");
        assertFalse(player.getPersistentData().contains("velnelia.boss_arena_root"));
    }

    /** Stands the player before the south mask and strikes it, which opens the window. */
    private void openMask(GridBoss boss) {
        // Part 0 is the mask taken as the south one; the player stands 2.2 blocks toward +z, which
        // is south, and 1.6 lower, then aims back at it.
        Entity mask = boss.getParts()[0];
        Rig.move(player, player.serverLevel(), mask.position().add(0, -1.6, 2.2));
        Rig.aim(player, mask.position());
        assertTrue(mask.hurt(Rig.melee(player), 6));
        assertTrue(boss.vulnerable(), "the mask blow opens the window");
    }

    @Test
    void arenaDimensionIsProtectedAndRefusesStrayBosses() {
        // The arena level is taken from the server by its dimension key, with no gate involved.
        ServerLevel arena = Rig.START.server.getLevel(GridBossArenas.Arena.STASIS.dimension());
        BlockPos pos = new BlockPos(-9000, 100, 9000);
        player = Rig.player("HourglassBuilder", arena, Vec3.atBottomCenterOf(pos.above()));
        // A survival break at an arbitrary position in this dimension is canceled.
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(arena, pos, Blocks.STONE.defaultBlockState(), player)).isCanceled());
        var place = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(arena.dimension(), arena, pos), Blocks.AIR.defaultBlockState(), player);
        assertTrue(NeoForge.EVENT_BUS.post(place).isCanceled(), "survival placing");
        // Creative mode lifts the placing ban; a new event is built because the first one has
        // already been canceled.
        player.setGameMode(GameType.CREATIVE);
        place = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(arena.dimension(), arena, pos), Blocks.AIR.defaultBlockState(), player);
        assertFalse(NeoForge.EVENT_BUS.post(place).isCanceled(), "creative placing");

        GridBoss stray = ChronoEntityTypeRegistry.PRIMEVAL.get().create(arena);
        // pos is no arena root, so the boss placed for it is refused on spawn.
        stray.placeInIsolatedArena(pos);
        assertFalse(arena.addFreshEntity(stray), "a boss for a room that is no arena");
    }
}
