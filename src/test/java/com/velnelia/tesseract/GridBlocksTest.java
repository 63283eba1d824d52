/*
 * G8 and G9: repair, scaffolding expiry, creeper-proof glass, extreme blocks; and the grid blocks'
 * own callbacks (the future window's are in GridTravelTest); their scheduled ticks run as the server ticks.
 */
package com.velnelia.tesseract;

import static com.velnelia.tesseract.GridPlayers.GRID;
import static com.velnelia.tesseract.GridPlayers.START;
import static org.junit.jupiter.api.Assertions.*;

import com.velnelia.item.EpochPalette;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.temporal.ChronalRates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/**
 * The tests use both the grid dimension GRID and the overworld, at far-off coordinates in the
 * 7000s, so the blocks placed by each test do not meet.
 */
class GridBlocksTest {
    private final ServerLevel level = START.server.overworld();

    private static Block at(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock();
    }

    /** A player breaking a block: BreakEvent, then the block goes unless cancelled. */
    private static boolean breakBlock(ServerPlayer player, Level level, BlockPos pos) {
        // This acts as a player breaking the block: the BreakEvent is posted first, and the block
        // is removed without drops only if no listener cancelled the event. It returns whether the
        // block went.
        boolean cancelled = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled();
        if (!cancelled) level.removeBlock(pos, false);
        return !cancelled;
    }

    private boolean lit(BlockPos pos) {
        // LIT is the glass property that the stepping test reads.
        return level.getBlockState(pos).getValue(ChronoGlass.LIT);
    }

    @Test
    void brokenBlocksReturnAndScaffoldingBetweenRoomsExpires() {
        ServerPlayer player = GridPlayers.inGrid("Mason");
        // The corner is part of the grid frame at y 56. By the messages below, the scaffold at
        // (30, 57, 8) lies between rooms and the furniture at (8, 57, 15) lies inside a room.
        BlockPos corner = new BlockPos(0, 56, 0), scaffold = new BlockPos(30, 57, 8), furniture = new BlockPos(8, 57, 15);
        try {
            assertTrue(breakBlock(player, GRID, corner));
            for (BlockPos pos : new BlockPos[] {scaffold, furniture}) {
                GRID.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                // setBlockAndUpdate fires no place event, so EntityPlaceEvent is posted by hand.
                // That way the grid's listeners see a player placing each block against the block
                // below it.
                NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(GRID.dimension(), GRID, pos),
                        GRID.getBlockState(pos.below()), player));
            }
            BlockPos far = new BlockPos(8, 56, -1272);
            // The chunk is loaded first so that the floor panel exists when the explosion reaches
            // it.
            GRID.getChunk(far);
            GRID.explode(null, 8.5, 57.5, -1271.5, 3, Level.ExplosionInteraction.TNT);
            assertEquals(Blocks.AIR, at(GRID, far), "blown floor panel");
            // After 150 ticks the scaffold, which expires within 60 to 140 ticks, is gone, but the
            // broken corner is not back yet because repairs wait 200 ticks.
            START.tick(150);
            assertEquals(Blocks.AIR, at(GRID, scaffold), "gone after 60 to 140 ticks");
            assertEquals(Blocks.STONE, at(GRID, furniture), "kept inside a room");
            assertEquals(Blocks.AIR, at(GRID, corner), "repairs wait 200 ticks");
            // 305 ticks in all have now passed, past the 200-tick repair delay, so both the frame
            // corner and the blown glass panel are back.
            START.tick(155);
            assertEquals(GridBlocks.FRAME.get(), at(GRID, corner));
            assertEquals(GridBlocks.GLASS.get(), at(GRID, far));
        } finally {
            // The furniture is never removed by the grid itself, so the test removes it here.
            GRID.removeBlock(furniture, false);
            GridPlayers.leave(player);
        }
    }

    @Test
    void creepersSpareChronoGlassAndExtremeBlocksNeedAMatchingField() {
        BlockPos glass = new BlockPos(7000, 100, 7000), stone = glass.east();
        level.setBlockAndUpdate(glass, GridBlocks.GLASS.get().defaultBlockState());
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        var creeper = ChronoEntityTypeRegistry.PHASING_CREEPER.get().create(level);
        // The explosion comes from a phasing creeper and is centred on the stone block; the stone
        // goes while the chrono glass right next to it stays.
        level.explode(creeper, 7001, 100.5, 7000.5, 3, Level.ExplosionInteraction.TNT);
        assertEquals(GridBlocks.GLASS.get(), at(level, glass));
        assertEquals(Blocks.AIR, at(level, stone));
        level.removeBlock(glass, false);

        ServerPlayer player = GridPlayers.join("Prospector");
        BlockPos stasis = new BlockPos(7100, 100, 7100), tachyon = stasis.above(2);
        level.setBlockAndUpdate(stasis, GridBlocks.SOLID_STASIS.get().defaultBlockState());
        level.setBlockAndUpdate(tachyon, GridBlocks.SOLID_TACHYON.get().defaultBlockState());
        GridExtremeBlock block = GridBlocks.SOLID_STASIS.get();
        // With no time field nearby, the destroy progress is 0, so the block cannot be mined.
        assertEquals(0.0F, block.getDestroyProgress(level.getBlockState(stasis), player, level, stasis), "no field");
        var field = ChronoEntityTypeRegistry.TIME_DILATION_FIELD.get().create(level);
        // The field is configured by editing its saved data and loading it back: Accelerating is
        // set and the radius is 4. It is then placed one block east of the stasis block, well
        // inside that radius.
        CompoundTag data = field.saveWithoutId(new CompoundTag());
        data.putBoolean("Accelerating", true);
        data.putFloat("Radius", 4);
        field.load(data);
        field.setPos(7101.5, 100, 7100.5);
        level.addFreshEntity(field);
        try {
            assertTrue(block.getDestroyProgress(level.getBlockState(stasis), player, level, stasis) > 0.0F);
            // An accelerating field does not unlock the tachyon block, so its BreakEvent is
            // cancelled and the block stays.
            assertFalse(breakBlock(player, level, tachyon), "tachyon needs a slowing field");
        } finally {
            field.discard();
            level.removeBlock(stasis, false);
            level.removeBlock(tachyon, false);
            GridPlayers.leave(player);
        }
    }

    @Test
    void chronoGlassLightsAroundFeetAndFadesAfterTheLastStep() {
        BlockPos first = new BlockPos(7200, 99, 7200);
        // Four glass blocks are placed in a row going east, and the player stands on the first
        // one.
        for (int x = 0; x < 4; x++) level.setBlockAndUpdate(first.east(x), GridBlocks.GLASS.get().defaultBlockState());
        ServerPlayer player = GridPlayers.join("Stepper");
        ChronoGlass glass = (ChronoGlass) GridBlocks.GLASS.get();
        try {
            player.setPos(7200.5, 100, 7200.5);
            glass.stepOn(level, first, level.getBlockState(first), player);
            // Only blocks within two of the feet light up, so east(2) is lit and east(3) is not.
            assertTrue(lit(first) && lit(first.east(2)), "within two blocks of the feet");
            assertFalse(lit(first.east(3)));
            assertTrue(level.getBlockTicks().hasScheduledTick(first, glass));
            // The first step is at tick 0 and the second at tick 4. The glass is still lit at tick
            // 8 and dark at tick 12, so it fades more than 4 and at most 8 ticks after the last
            // step.
            START.tick(4);
            glass.stepOn(level, first, level.getBlockState(first), player);
            START.tick(4);
            assertTrue(lit(first), "the second step pushed the fade back");
            START.tick(4);
            assertFalse(lit(first));
        } finally {
            for (int x = 0; x < 4; x++) level.removeBlock(first.east(x), false);
            GridPlayers.leave(player);
        }
    }

    @Test
    void aBridgeDeckCracksOpensAndReforms() {
        BlockPos lane = new BlockPos(7300, 99, 7300);
        for (BlockPos pos : BlockPos.betweenClosed(lane.offset(-2, 0, -2), lane.offset(2, 0, 2)))
            level.setBlockAndUpdate(pos, GridBlocks.TIME_BRIDGE.get().defaultBlockState());
        // Far out (x >= 3008) a westward step cracks three rows with chance 0.7.
        for (int i = 0; i < 40 && level.getBlockState(lane).getValue(GridBridgeBlock.STAGE) == 0; i++)
            GridBridgeBlock.step(level, lane, lane, Direction.EAST, Direction.SOUTH, 3100, true);
        // Only the 3 by 3 patch around the centre cracks; blocks two away stay at stage 0.
        for (BlockPos pos : BlockPos.betweenClosed(lane.offset(-1, 0, -1), lane.offset(1, 0, 1)))
            assertEquals(GridBridgeBlock.CRACKING, level.getBlockState(pos).getValue(GridBridgeBlock.STAGE), "3x3 patch");
        assertEquals(0, level.getBlockState(lane.east(2)).getValue(GridBridgeBlock.STAGE));
        // Ten ticks cover the warning, after which the deck has no collision.
        START.tick(10);
        assertTrue(level.getBlockState(lane).getCollisionShape(level, lane).isEmpty(), "open after the warning");
        ServerPlayer player = GridPlayers.join("Gap");
        try {
            // The player stands inside the open gap, which keeps it from reforming.
            player.setPos(7300.5, 99.2, 7300.5);
            START.tick(180);
            assertEquals(GridBridgeBlock.OPEN, level.getBlockState(lane).getValue(GridBridgeBlock.STAGE), "held open");
            // Once the player has moved ten blocks away, ten ticks are enough for the deck to
            // return to stage 0.
            player.setPos(7310.5, 100, 7300.5);
            START.tick(10);
            assertEquals(0, level.getBlockState(lane).getValue(GridBridgeBlock.STAGE));
        } finally {
            for (BlockPos pos : BlockPos.betweenClosed(lane.offset(-2, 0, -2), lane.offset(2, 0, 2))) level.removeBlock(pos, false);
            GridPlayers.leave(player);
        }
    }

    @Test
    void eyeGrateBarsBiteOnContactAndVanish() {
        BlockPos bar = new BlockPos(7400, 100, 7400);
        EyeGrateBlock grate = GridBlocks.EYE_GRATE.get();
        level.setBlockAndUpdate(bar, grate.defaultBlockState().setValue(EyeGrateBlock.AXIS, Direction.Axis.X));
        // Placing the bar schedules a tick, which later removes it.
        assertTrue(level.getBlockTicks().hasScheduledTick(bar, grate), "removal scheduled on placement");
        ServerPlayer player = GridPlayers.join("Chained");
        try {
            BlockState state = level.getBlockState(bar);
            // Standing off the bar's axis, inside the empty part of the cell, the player takes no
            // harm from entityInside.
            player.setPos(7401.3, 100, 7400.5);
            grate.entityInside(state, level, bar, player);
            assertEquals(20.0F, player.getHealth(), "the empty part of the cell is safe");
            player.setPos(7400.5, 100, 7400.5);
            // Contact and attack both happen at the bar's centre, but only one 10-damage bite
            // lands, so health drops from 20 to 10.
            grate.entityInside(state, level, bar, player);
            grate.attack(state, level, bar, player);
            assertEquals(10.0F, player.getHealth(), "one bite per 20 ticks");
            // No ticks have run since the bar was placed, so 74 ticks after placement the bar has
            // removed itself.
            START.tick(74);
            assertEquals(Blocks.AIR, at(level, bar), "gone 74 ticks after placement");
        } finally {
            level.removeBlock(bar, false);
            GridPlayers.leave(player);
        }
    }

    @Test
    void coresAreTimeFieldsWhileTheyStand() {
        BlockPos core = new BlockPos(7500, 100, 7500), near = core.east(2);
        level.setBlockAndUpdate(core, GridBlocks.STASIS_CORE.get().defaultBlockState());
        // The tint near a core depends on the core block standing there: a stasis core gives GOLD,
        // a tachyon core gives BLUE, and with no core it is null.
        assertEquals(EpochPalette.GOLD, ChronalRates.coreTint(level, near), "slow field");
        level.setBlockAndUpdate(core, GridBlocks.TACHYON_CORE.get().defaultBlockState());
        assertEquals(EpochPalette.BLUE, ChronalRates.coreTint(level, near), "fast field");
        level.removeBlock(core, false);
        assertNull(ChronalRates.coreTint(level, near));
    }
}
