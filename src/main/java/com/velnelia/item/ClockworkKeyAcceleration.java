/*
 * Keeps the clockwork key's acceleration sources, per level, and answers how fast a machine at a
 * position runs. A source is a point with a multiplier from 1 to 9; a machine within REACH of
 * sources runs at the largest of their multipliers, and at 1.0 otherwise. The server keeps the
 * lists and sends each one to the players in its dimension when it changes, and the whole list to
 * a player who logs in or arrives, through ClockworkKeySourcesPayload; accept files them in the
 * client cache, so Create machines on both sides see the same rate.
 */
package com.velnelia.item;

import com.velnelia.network.ClockworkKeySourcesPayload;
import com.velnelia.temporal.ChronalRates;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClockworkKeyAcceleration {
    /** A point that winds the machines near it up by multiplier, from 1 to 9. */
    public record Source(Vec3 position, double multiplier) {}

    /**
     * A source reaches the machines whose block centre lies within this many blocks, the same
     * reach ChronalRates gives its cores.
     */
    private static final double REACH = ChronalRates.CORE_RADIUS;
    private static final Map<ServerLevel, List<Source>> SERVER = new WeakHashMap<>();
    /**
     * The client's copy, by dimension id, replaced whole by every payload.
     */
    private static final Map<ResourceLocation, List<Source>> CLIENT = new ConcurrentHashMap<>();

    private ClockworkKeyAcceleration() {
    }

    /** Sends the current lists to players as they log in or change dimension. */
    public static void register(IEventBus events) {
        events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) send(player, player.serverLevel());
        });
        events.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) send(player, player.serverLevel());
        });
    }

    public static double createRate(BlockEntity machine) {
        return createRate(machine.getLevel(), machine.getBlockPos());
    }

    /** The rate of a machine at pos: the largest multiplier of the sources reaching it, else 1.0. */
    public static double createRate(Level level, BlockPos pos) {
        if (level == null || pos == null) return 1.0;
        List<Source> sources = level.isClientSide
                ? CLIENT.get(level.dimension().location())
                : level instanceof ServerLevel server ? SERVER.get(server) : null;
        if (sources == null) return 1.0;
        Vec3 center = Vec3.atCenterOf(pos);
        double rate = 1.0;
        for (Source source : sources) {
            if (source.position().distanceToSqr(center) <= REACH * REACH) rate = Math.max(rate, source.multiplier());
        }
        return rate;
    }

    /**
     * Replaces the level's sources and tells its players. Multipliers are held to 1..9 and only the
     * first MAX_SOURCES are kept, the most the payload carries.
     */
    public static void setSources(ServerLevel level, List<Source> sources) {
        List<Source> kept = sources.stream().limit(ClockworkKeySourcesPayload.MAX_SOURCES)
                .map(source -> new Source(source.position(), Math.clamp(source.multiplier(), 1.0, 9.0)))
                .toList();
        if (kept.isEmpty()) SERVER.remove(level);
        else SERVER.put(level, kept);
        for (ServerPlayer player : level.players()) send(player, level);
    }

    /** Client handler of ClockworkKeySourcesPayload. */
    public static void accept(ClockworkKeySourcesPayload payload) {
        CLIENT.put(payload.dimension(), payload.sources());
    }

    /** Only clients that registered the payload's channel are sent it. */
    private static void send(ServerPlayer player, ServerLevel level) {
        if (!player.connection.hasChannel(ClockworkKeySourcesPayload.TYPE)) return;
        PacketDistributor.sendToPlayer(player, new ClockworkKeySourcesPayload(level.dimension().location(),
                SERVER.getOrDefault(level, List.of())));
    }
}
