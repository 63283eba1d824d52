/*
 * B1 Living Tesseract: a seeded eye site's route spawns the nested eye in its locked depth-1 room;
 * the entrance portal admits the player; only the pupil hit in the blink starts the descent into
 * the open window; defeat drops the loot and unlocks the room for good; the room's shell glass is
 * protected and stray bosses may not join the grid.
 */
package com.velnelia.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelia.entity.GridBoss;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.tesseract.GridEyeRooms;
import com.velnelia.tesseract.GridSpace;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Shares one grid level, player, site root and eye room across its tests, all set once in
 * walkIntoEyeSite. Rig.site finds a root for which the GridEyeRooms candidate hash answers true,
 * the player is placed six blocks under it, and the server ticks until exactly one live eye exists
 * within 30000 blocks. The first test walks through the entrance portal and fights that eye to its
 * death and loot. The second posts break events on the shell and elsewhere, and tries to add eyes
 * outside the one accepted placement. The eyes helper counts only living bosses, which the checks
 * on removal and on respawn depend on.
 */
class LivingTesseractTest {
    static ServerLevel grid;
    static ServerPlayer player;
    /**
     * root is the depth-0 site found by hash; eyeRoom is the centre the eye reports, kept from
     * setup because the first test removes the eye.
     */
    static BlockPos root, eyeRoom;

    @BeforeAll
    static void walkIntoEyeSite() {
        grid = Rig.START.server.getLevel(GridSpace.DIMENSION);
        // Scans from x 8+64*12, z 8+64*40, stepping east (dx 1), for the first root where the
        // package-private candidate(seed, root) returns true.
        root = Rig.site(grid, GridEyeRooms.class, "candidate", true, 8 + 64 * 12, 8 + 64 * 40, 1);
        player = Rig.player("EyeFighter", grid, Vec3.atBottomCenterOf(root.below(6)));
        // The depth-0 room prepares its route, whose locked depth-1 room then spawns the eye.
        Rig.tickUntil(200, player, () -> eyes(new AABB(root).inflate(30_000)).size() == 1);
        eyeRoom = eyes(new AABB(root).inflate(30_000)).getFirst().roomCenter();
    }

    @AfterAll
    static void cleanUp() {
        // AfterAll, because the static player serves both tests.
        Rig.leave(player);
    }

    static List<GridBoss> eyes(AABB area) {
        // isAlive filters out an eye that has died but is not yet removed, so a defeated eye does
        // not count as present.
        return grid.getEntitiesOfClass(GridBoss.class, area, GridBoss::isAlive);
    }

    @Test
    void portalLeadsIntoTheEyeWhosePupilHitOpensItAndWhoseDefeatDropsLootAndUnlocksTheRoom() {
        GridBoss eye = eyes(new AABB(root).inflate(30_000)).getFirst();
        // Stepping into the depth-0 entrance crosses the portal into the eye's room.
        Rig.move(player, grid, Vec3.atCenterOf(root.offset(GridSpace.layout(root).core())).subtract(0, 0.9, 0));
        Rig.tickUntil(3, player, () -> false);
        assertTrue(eye.roomBounds().contains(player.position()), "player admitted into the eye room");

        assertFalse(eye.hurt(Rig.melee(player), 10), "the closed eye ignores blows");
        // Up to 400 ticks for the eye to turn, fire its beam and blink, at which point
        // awaitingPupilHit turns true.
        assertTrue(Rig.tickUntil(400, player, eye::awaitingPupilHit), "face, beam, then the blink");
        // The start of the beam, computed from the eye's position and rotation, is taken as the
        // pupil.
        Vec3 pupil = eye.eyeBeam(eye.position(), eye.getXRot(), eye.getYRot()).start();
        Vec3 facing = Vec3.directionFromRotation(eye.getXRot(), eye.getYRot());
        Vec3 front = pupil.add(facing.scale(2));
        // Subtracting the eye height from front puts the player's eyes, not its feet, two blocks
        // out along the eye's facing.
        Rig.move(player, grid, front.subtract(0, player.getEyeHeight(), 0));
        Rig.aim(player, front.add(facing));
        // Aimed at a point one block further along facing, the player looks away from the pupil,
        // so the blow is refused.
        assertFalse(eye.hurt(Rig.melee(player), 10), "a blow looking away from the pupil");
        Rig.aim(player, pupil);
        // A blow aimed at the pupil is accepted, but it only starts the descent: vulnerable stays
        // false until the descent ends within 40 ticks.
        assertTrue(eye.hurt(Rig.melee(player), 10), "a blow on the pupil");
        assertFalse(eye.vulnerable());
        assertTrue(Rig.tickUntil(40, player, eye::vulnerable), "the descent ends open");
        // Eleven idle ticks put the next blow past vanilla's 10-tick hurt cooldown that follows an
        // accepted hit.
        Rig.tickUntil(11, player, () -> false);
        float before = eye.getHealth();
        assertTrue(eye.hurt(Rig.melee(player), 40));
        assertTrue(eye.getHealth() < before);

        // Health 1 makes the next 40-point blow fatal.
        eye.setHealth(1);
        Rig.tickUntil(11, player, () -> false);
        assertTrue(eye.hurt(Rig.melee(player), 40));
        assertTrue(Rig.tickUntil(60, player, eye::isRemoved), "death sequence ends in removal");
        // Loot is gathered within 16 blocks of where the eye last stood.
        Map<Item, Integer> loot = Rig.loot(grid, eye.getBoundingBox().inflate(16));
        assertEquals(8, loot.get(ChronoItemRegistry.CHRONOMALY_SHARD.get()));
        assertEquals(1, loot.get(ChronoItemRegistry.TIMELESS_WATCHER.get()));
        assertTrue(loot.get(ChronoItemRegistry.TESSERACT_FACE.get()) >= 2);
        // After 120 more ticks the room must still hold no living eye, which shows the unlock
        // lasts.
        Rig.tickUntil(120, player, () -> false);
        assertTrue(eyes(eye.roomBounds()).isEmpty(), "a defeated room spawns no new eye");
    }

    @Test
    void eyeRoomGlassIsProtectedAndOnlyAcceptedNestedEyesJoinTheGrid() {
        BlockPos node = eyeRoom;
        // Eight blocks east of the room centre lies on the shell; posting the BreakEvent runs the
        // mod's handlers, and isCanceled reports whether one refused it.
        var inShell = new BlockEvent.BreakEvent(grid, node.east(8), grid.getBlockState(node.east(8)), player);
        assertTrue(NeoForge.EVENT_BUS.post(inShell).isCanceled(), "eye room shell");
        // Three grid periods east and seven blocks below root is an ordinary grid block, away from
        // any eye room.
        BlockPos plain = root.east(64 * 3).below(7);
        var elsewhere = new BlockEvent.BreakEvent(grid, plain, Blocks.STONE.defaultBlockState(), player);
        assertFalse(NeoForge.EVENT_BUS.post(elsewhere).isCanceled(), "an ordinary grid block");

        GridBoss stray = ChronoEntityTypeRegistry.LIVING_TESSERACT.get().create(grid);
        stray.setPos(Vec3.atCenterOf(root));
        // addFreshEntity returns false when the spawn is refused; an eye set at the site root is
        // in no eye room.
        assertFalse(grid.addFreshEntity(stray), "an eye outside any eye room");
        GridBoss second = ChronoEntityTypeRegistry.LIVING_TESSERACT.get().create(grid);
        // Even placed properly in the known eye room, the eye is refused, because that room's own
        // eye was spawned during setup.
        second.placeInInnerEye(node);
        assertFalse(grid.addFreshEntity(second), "a second eye for that room");
    }
}
