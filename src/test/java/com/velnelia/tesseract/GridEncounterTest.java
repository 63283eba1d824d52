/*
 * G7 and the sentinel guard of G8: every 30 ticks the player tick fills the rooms around a grid
 * player with seeded encounters by region, never past three residents; a living sentinel shields
 * its room from mining, and once defeated it stays gone.
 */
package com.velnelia.tesseract;

import static com.velnelia.tesseract.GridPlayers.GRID;
import static com.velnelia.tesseract.GridPlayers.START;
import static org.junit.jupiter.api.Assertions.*;

import com.velnelia.entity.ChronomalyEntity;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.entity.GridEncounterMob.Kind;
import com.velnelia.entity.TachyonInterceptor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

class GridEncounterTest {
    /**
     * Copies the matches into an immutable list, so later ticks, spawns or discards do not change
     * what the test iterates; the box reaches 200 blocks each way from the node block.
     */
    private static List<Mob> around(BlockPos node) {
        return List.copyOf(GRID.getEntitiesOfClass(Mob.class, new AABB(node).inflate(200)));
    }

    /**
     * True only for encounter mobs of the given kind; patrols and other mobs never match.
     */
    private static boolean is(Mob mob, Kind kind) {
        return mob instanceof GridEncounterMob encounter && encounter.kind() == kind;
    }

    private static boolean mining(ServerPlayer player, BlockPos pos) {
        // The non-short-circuit & posts both events every time: the break event still runs when
        // the left click is already cancelled. Mining counts as allowed only if neither event is
        // cancelled.
        return !NeoForge.EVENT_BUS.post(new LeftClickBlock(player, pos, Direction.UP, LeftClickBlock.Action.START)).isCanceled()
                & !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(GRID, pos, GRID.getBlockState(pos), player)).isCanceled();
    }

    @Test
    void roomsAroundThePlayerFillByRegionAndSentinelsGuardThem() {
        ServerPlayer player = GridPlayers.inGrid("Scout", true);
        player.getAbilities().invulnerable = true; // the residents fight back; the scout only watches
        try {
            BlockPos west = new BlockPos(-1016, 64, 5128);
            GridTravel.rescue(player, west);
            // 31 ticks cover one whole 30-tick interval, so at least one fill pass runs around the
            // rescued player.
            START.tick(31);
            List<Mob> mobs = around(west);
            for (Mob mob : mobs) {
                // Each mob's room is found from where it stands now; an encounter mob must also
                // still be in the room it records as its source.
                BlockPos room = GridSpace.center(mob.blockPosition());
                assertTrue(GridEncounterSpawns.livingResidents(GRID, room).size() <= 3, "cap in " + room);
                if (mob instanceof GridEncounterMob encounter) assertEquals(room, encounter.sourceRoom());
            }
            // Far west is stasis country: sentinels and anchors, and chronomaly patrols outside.
            assertTrue(mobs.stream().anyMatch(mob -> is(mob, Kind.ANCHOR)));
            assertTrue(mobs.stream().anyMatch(mob -> mob instanceof ChronomalyEntity patrol && patrol.isGridPatrol()));
            // orElseThrow fails the test if no sentinel spawned in this region.
            GridEncounterMob sentinel = (GridEncounterMob) mobs.stream().filter(mob -> is(mob, Kind.SENTINEL)).findFirst().orElseThrow();
            // Eight below the room centre is its floor layer, as the home room's centre at y 64
            // has its floor at y 56; three blocks along z keeps the target off the centre column.
            BlockPos room = sentinel.sourceRoom(), floor = room.offset(0, -8, 3);
            assertFalse(mining(player, floor), "a living sentinel shields its room");

            // The lethal hit and then the discard leave the sentinel gone whichever of them
            // removes it, and the next 31 ticks give the spawner a pass in which it could replace
            // it.
            sentinel.hurt(player.damageSources().mobAttack(player), Float.MAX_VALUE);
            sentinel.discard();
            START.tick(31);
            assertTrue(GridEncounterSpawns.livingResidents(GRID, room).stream().noneMatch(mob -> is(mob, Kind.SENTINEL)),
                    "a defeated sentinel is not replaced");
            assertTrue(mining(player, floor));

            // Far east is tachyon country: interceptors and parasites.
            BlockPos east = new BlockPos(1032, 64, 5128);
            GridTravel.rescue(player, east);
            START.tick(31);
            assertTrue(around(east).stream().anyMatch(mob -> mob instanceof TachyonInterceptor));
            assertTrue(around(east).stream().anyMatch(mob -> is(mob, Kind.PARASITE)));
        } finally {
            // leave clears only around where the player ends up, the east, so the west mobs are
            // discarded separately with a slightly larger box.
            GridPlayers.leave(player);
            GRID.getEntitiesOfClass(Mob.class, new AABB(new BlockPos(-1016, 64, 5128)).inflate(260)).forEach(Mob::discard);
        }
    }
}
