/*
 * I9 Clockwork key: the acceleration sources a level keeps and the rate Create machines read from
 * them (createRate, the hook of CreateClockworkKeyMixins; mixins are not applied here) on the
 * server and, through ClockworkKeySourcesPayload, on the client; the payload's checks.
 */
package com.velnelia.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnelia.item.ClockworkKeyAcceleration;
import com.velnelia.network.ClockworkKeySourcesPayload;
import com.velnelia.spell.Stage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Both tests work in the dimension of Stage.START's player; the first also reads Minecraft's
 * client level to check that the sources reached the client.
 */
class ClockworkKeyTest {
    @Test
    void machinesNearASourceRunAtItsRateOnBothSides() {
        ServerLevel level = Stage.START.player.serverLevel();
        BlockPos machine = new BlockPos(20000, 64, -43400);
        BlockPos far = machine.offset(500, 0, 0);
        try {
            ClockworkKeyAcceleration.setSources(level, List.of(
                    new ClockworkKeyAcceleration.Source(Vec3.atCenterOf(machine), 12.0),
                    new ClockworkKeyAcceleration.Source(Vec3.atCenterOf(machine.above()), 3.0)));
            // Worked: both sources cover the machine, the larger is 12.0, and capping gives 9.0.
            assertEquals(9.0, ClockworkKeyAcceleration.createRate(level, machine), 1e-9, "the largest, held to 9");
            // 500 blocks east lies outside both sources, so the rate stays at 1.0.
            assertEquals(1.0, ClockworkKeyAcceleration.createRate(level, far), 1e-9);
            // The client-side reading below only means something if the client level is the same
            // dimension.
            assertEquals(level.dimension(), Minecraft.getInstance().level.dimension());
            // The test never sends anything itself, so reading 9 here shows that setSources also
            // reached the client's copy.
            assertEquals(9.0, ClockworkKeyAcceleration.createRate(Minecraft.getInstance().level, machine), 1e-9,
                    "the client was sent the list");
        } finally {
            // Cleared in finally so no later test sees these sources.
            ClockworkKeyAcceleration.setSources(level, List.of());
        }
        // The client falls back to 1.0, so the emptied list reached the client too.
        assertEquals(1.0, ClockworkKeyAcceleration.createRate(Minecraft.getInstance().level, machine), 1e-9);
    }

    @Test
    void thePayloadRefusesRatesOutsideOneToNine() {
        ByteBuf buffer = Unpooled.buffer();
        ClockworkKeySourcesPayload.STREAM_CODEC.encode(buffer, new ClockworkKeySourcesPayload(
                Stage.level().dimension().location(), List.of(new ClockworkKeyAcceleration.Source(Vec3.ZERO, 0.5))));
        // Encoding 0.5 succeeds; decoding those bytes must throw DecoderException.
        assertThrows(DecoderException.class, () -> ClockworkKeySourcesPayload.STREAM_CODEC.decode(buffer));
    }
}
