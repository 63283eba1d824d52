/*
 * W1 time branches: a player walks the grid route of a branch site into its terminal room and is
 * taken into the branch's own dimension, generated from its recipe, with echoes of the players;
 * the exit column and falling out bring them back next to the gate, and a branch nobody is in
 * unloads and keeps its clock.
 */
package com.velnelia.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.velnelia.StandInStart;
import com.velnelia.branch.BranchChunkGenerator;
import com.velnelia.branch.BranchSave;
import com.velnelia.branch.BranchWorlds;
import com.velnelia.entity.BranchDoubleEntity;
import com.velnelia.tesseract.GridSpace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BranchTravelTest {
    private static final StandInStart START = StandInStart.shared();
    /**
     * Set once in findSite before any test, together with root.
     */
    private static ServerLevel grid;
    /** A branch site of the grid, as /locate finds one, in a column of its own. */
    private static BlockPos root;
    /**
     * Every player a test logs in is kept here, so the players are removed after each test.
     */
    private final List<ServerPlayer> joined = new ArrayList<>();

    @BeforeAll
    static void findSite() throws ReflectiveOperationException {
        grid = START.server.getLevel(GridSpace.DIMENSION);
        // The site test is reached through reflection, with access checks switched off, from this
        // package.
        Method site = Class.forName("com.velnelia.tesseract.GridDepthRooms")
                .getDeclaredMethod("branchSite", long.class, BlockPos.class);
        site.setAccessible(true);
        // Columns start at x 1032 and step 64 east along z 2376 (8 + 64 × 37), each checked at
        // every room height. The inner loop keeps running after a match, so in the first column
        // with a site, the highest qualifying height becomes root.
        for (int k = 16; root == null; k++) for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
            BlockPos center = new BlockPos(8 + 64 * k, y, 8 + 64 * 37);
            if (GridSpace.hasInterior(center) && (boolean) site.invoke(null, grid.getSeed(), center)) root = center;
        }
    }

    @AfterEach
    void leave() {
        joined.forEach(START.server.getPlayerList()::remove);
    }

    /**
     * A player new to the grid, put in the site's root room, steps into the entrance and then into
     * each deeper room's centre until the branch takes them.
     */
    private ServerPlayer walkIn() {
        ServerPlayer traveller = new ServerPlayer(START.server, START.server.overworld(), new GameProfile(UUID.randomUUID(), "Brancher"));
        // The grid's encounters must not end the walk.
        traveller.getAbilities().invulnerable = true;
        traveller.connection = new ServerGamePacketListenerImpl(new Connection(), traveller);
        START.server.getPlayerList().placeNewPlayer(traveller);
        joined.add(traveller);
        // The entrance is the root room's core position, the offset the root's layout gives for
        // it.
        BlockPos entrance = root.offset(GridSpace.layout(root).core());
        traveller.teleportTo(grid, entrance.getX() + 0.5, entrance.getY() + 0.5, entrance.getZ() + 0.5, Set.of(), 0, 0);
        // Each tick puts the player at the centre of the room it is now in. In the root room it is
        // put back on the entrance instead. This runs for at most 400 ticks, or until the player
        // has left the grid.
        for (int i = 0; i < 400 && traveller.level() == grid; i++) {
            BlockPos room = GridSpace.center(traveller.blockPosition());
            BlockPos target = room.equals(root) ? entrance : room;
            traveller.teleportTo(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
            START.tick(1);
        }
        return traveller;
    }

    private static BranchSave.Entry entry() {
        // Null when the save has no branch for root; the first test asserts that one exists.
        return BranchSave.of(START.server).find(root);
    }

    private static BranchDoubleEntity echo(ServerPlayer owner) {
        ServerLevel branch = owner.serverLevel();
        // Searches the owner's current level within 96 blocks of its shared spawn for a double
        // whose skin owner is the owner's UUID; null if none.
        return branch.getEntitiesOfClass(BranchDoubleEntity.class, new AABB(branch.getSharedSpawnPos()).inflate(96),
                double_ -> owner.getUUID().equals(double_.getSkinOwner())).stream().findFirst().orElse(null);
    }

    @Test
    void entersTheBranchFromItsRoomMeetsItsEchoAndLeavesByTheExitColumn() {
        ServerPlayer traveller = walkIn();
        ServerLevel branch = traveller.serverLevel();
        BranchSave.Entry entry = entry();
        assertNotNull(entry, "the branch is recorded for its root");
        // The branch is a dimension of its own, and its key is the one saved for the root.
        assertEquals(entry.key(), branch.dimension());
        BranchChunkGenerator generator = (BranchChunkGenerator) branch.getChunkSource().getGenerator();
        assertEquals(generator.arrival(), traveller.blockPosition(), "arrives at the generator's arrival");
        assertFalse(branch.getBlockState(traveller.blockPosition().below()).isAir(), "on generated ground");

        // 20 ticks pass before the echo is looked for.
        START.tick(20);
        assertNotNull(echo(traveller), "an echo of the visitor appears");

        BlockPos exit = generator.exit();
        // The exit column comes from the generator; two ticks on it bring the player back to the
        // grid.
        traveller.teleportTo(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
        START.tick(2);
        assertSame(grid, traveller.level(), "the exit column leads back");
        assertEquals(entry.gate(), GridSpace.center(traveller.blockPosition()), "next to the branch gate");
    }

    @Test
    void echoThatDiesReturnsUnarmed() {
        ServerPlayer traveller = walkIn();
        START.tick(20);
        BranchDoubleEntity echo = echo(traveller);
        assertNotNull(echo);
        // 10,000 generic damage kills the echo outright.
        assertTrue(echo.hurt(traveller.level().damageSources().generic(), 10_000F));
        assertTrue(echo.isDeadOrDying());
        // 130 ticks are 6.5 seconds at 20 per second, a margin over the respawn delay.
        START.tick(130);
        BranchDoubleEntity back = echo(traveller);
        assertNotNull(back, "the echo respawns about five seconds later");
        // A new entity object, yet it carries the same UUID.
        assertNotSame(echo, back);
        assertEquals(echo.getUUID(), back.getUUID(), "under the same id");
        assertTrue(back.isAlive());
        assertTrue(back.getMainHandItem().isEmpty(), "without its gear");
    }

    @Test
    void fallingOutRecallsToTheGate() {
        ServerPlayer faller = walkIn();
        // Eight blocks under the lowest buildable y counts as falling out; one tick brings the
        // player back.
        faller.teleportTo(0.5, faller.level().getMinBuildHeight() - 8, 0.5);
        START.tick(1);
        assertSame(grid, faller.level(), "falling out of the branch returns the player");
        assertEquals(entry().gate(), GridSpace.center(faller.blockPosition()));
    }

    @Test
    void terrainAndBiomesFollowTheRecipe() {
        // A past branch (root x < 0) opened as the server opens a saved branch on demand.
        BranchSave.Entry entry = BranchSave.of(START.server).discover(new BlockPos(-7992, 64, 7944),
                new BlockPos(-7992, 64, 12040), grid.getSeed());
        ServerLevel branch = BranchWorlds.open(START.server, entry);
        assertSame(branch, BranchWorlds.open(START.server, entry), "opening twice gives the same level");
        // Day time 2000 is fixed for a past branch; the future branch below starts at 10500.
        assertEquals(2000L, branch.getDayTime(), "a past branch starts in the morning");
        BranchChunkGenerator generator = (BranchChunkGenerator) branch.getChunkSource().getGenerator();
        Map<Block, ResourceKey<Biome>> biomeOf = Map.of(Blocks.GRASS_BLOCK, Biomes.OLD_GROWTH_PINE_TAIGA,
                Blocks.BLACKSTONE, Biomes.WINDSWEPT_HILLS, Blocks.RED_SAND, Biomes.BADLANDS,
                Blocks.SNOW_BLOCK, Biomes.SNOWY_PLAINS, Blocks.MOSS_BLOCK, Biomes.LUSH_CAVES);
        Set<Block> surfaces = new HashSet<>();
        // Samples 17 × 17 columns, 32 apart, from -256 to 256 on both axes.
        for (int x = -256; x <= 256; x += 32) for (int z = -256; z <= 256; z += 32) {
            BlockPos feet = generator.naturalLanding(new BlockPos(x, 0, z));
            // Columns where the generator finds no landing are skipped.
            if (feet == null) continue;
            // From 6 below the feet to 12 above, each placed block must be one the recipe terrain
            // allows.
            for (int y = feet.getY() - 6; y <= feet.getY() + 12; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                assertTrue(generator.matchesTerrain(pos, branch.getBlockState(pos)), "placed block at " + pos);
            }
            // The chunk heightmap reports the topmost block, one below the first free y that
            // getBaseHeight gives, hence the + 1.
            assertEquals(branch.getChunk(feet).getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) + 1,
                    generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, branch, null), "surface height at " + feet);
            Block surface = branch.getBlockState(feet.below()).getBlock();
            surfaces.add(surface);
            // Noise biomes are stored at quarter resolution, so each block coordinate is shifted
            // right by 2.
            assertTrue(branch.getChunk(feet).getNoiseBiome(x >> 2, feet.getY() >> 2, z >> 2)
                    .is(biomeOf.get(surface)), "biome of the region whose surface is " + surface);
        }
        // More than one surface block shows the samples reached more than one recipe region.
        assertTrue(surfaces.size() > 1, "several regions were sampled");
    }

    @Test
    void idleBranchUnloadsAndReopensWithItsClock() {
        BranchSave.Entry entry = BranchSave.of(START.server).discover(new BlockPos(7752, 0, -7736),
                new BlockPos(11848, 0, -7736), grid.getSeed());
        ServerLevel branch = BranchWorlds.open(START.server, entry);
        assertEquals(10500L, branch.getDayTime(), "a future branch starts in the evening");
        // 100 ticks with nobody inside is too short to unload the branch.
        START.tick(100);
        assertSame(branch, START.server.getLevel(entry.key()), "kept while it has not idled long");
        long clock = branch.getGameTime();
        // The overworld game time jumps 3600 ticks ahead without those ticks running, which makes
        // the branch look idle that long.
        START.server.getWorldData().setGameTime(START.server.overworld().getGameTime() + 3600);
        START.tick(100);
        // Looked up in the server's level map, not through open, so the check does not load the
        // level again.
        assertNull(START.server.forgeGetWorldMap().get(entry.key()), "unloaded after an idle hour");
        ServerLevel reopened = BranchWorlds.open(START.server, entry);
        assertNotEquals(branch, reopened);
        // The reopened level is a new instance, and its game time does not fall below the clock
        // read before unloading.
        assertTrue(reopened.getGameTime() >= clock, "the branch clock carries over");
    }
}
