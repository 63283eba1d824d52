/*
 * Registers every payload of the mod with its direction and handler, and sends phase steps to the
 * players that see an entity. The payloads are optional, so a client without the mod may still
 * join; senders ask hasChannel first. Client handlers are reached only inside lambdas, so a
 * dedicated server never loads the client classes behind them.
 */
package com.velnelia.network;

import com.velnelia.client.ChronoClientPayloads;
import com.velnelia.tesseract.GridGravity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ChronoNetwork {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private ChronoNetwork() {}

    /**
     * Must run while the mod bus is being wired, before RegisterPayloadHandlersEvent is posted;
     * the payloads method is attached here as that event's listener, and no payload exists until
     * it runs.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(ChronoNetwork::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered through this one registrar, so all of them share the
        // version string "1".
        PayloadRegistrar registrar = event.registrar("1").optional();
        // GridJumpPayload is the only server-bound payload. A playToServer handler runs for a
        // player connected to the server, which is why context.player() can be cast to
        // ServerPlayer before the face is passed to GridGravity.acceptInput.
        registrar.playToServer(GridJumpPayload.TYPE, GridJumpPayload.STREAM_CODEC,
                (payload, context) -> GridGravity.acceptInput((ServerPlayer) context.player(), payload.face()));
        // From here on every payload is client-bound. Each handler ignores the context and passes
        // the decoded payload unchanged to one ChronoClientPayloads method.
        registrar.playToClient(PhaseStepPayload.TYPE, PhaseStepPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.phaseStep(payload));
        registrar.playToClient(BranchPortalPayload.TYPE, BranchPortalPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.branchPortal(payload));
        registrar.playToClient(ChronalBlockTintPayload.TYPE, ChronalBlockTintPayload.CODEC,
                (payload, context) -> ChronoClientPayloads.blockTint(payload));
        registrar.playToClient(ClockworkKeySourcesPayload.TYPE, ClockworkKeySourcesPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.clockworkSources(payload));
        registrar.playToClient(EpochParticleScopePayload.TYPE, EpochParticleScopePayload.CODEC,
                (payload, context) -> ChronoClientPayloads.particleScope(payload));
        registrar.playToClient(GridPortalPayload.TYPE, GridPortalPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.gridPortal(payload));
        registrar.playToClient(GridOuterLayersPayload.TYPE, GridOuterLayersPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.gridOuterLayers(payload));
        registrar.playToClient(GridInnerRoutePayload.TYPE, GridInnerRoutePayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.gridInnerRoute(payload));
        registrar.playToClient(GridHorizonPayload.TYPE, GridHorizonPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.gridHorizon(payload));
        registrar.playToClient(GridCorePayload.TYPE, GridCorePayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.gridCore(payload));
        registrar.playToClient(GridParasitePayload.TYPE, GridParasitePayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.gridParasite(payload));
        registrar.playToClient(GridRoomActorsPayload.TYPE, GridRoomActorsPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.gridRoomActors(payload));
        registrar.playToClient(RapierTrailPayload.TYPE, RapierTrailPayload.CODEC,
                (payload, context) -> ChronoClientPayloads.rapierTrail(payload));
        registrar.playToClient(SchrodingerRoomPayload.TYPE, SchrodingerRoomPayload.STREAM_CODEC,
                (payload, context) -> ChronoClientPayloads.schrodingerRoom(payload));
    }

    /** Sends a phase step about the entity to every player with the channel that tracks its chunk, itself included. */
    public static void broadcastPhaseStep(Entity entity, int code, int ticks, List<Vec3> points) {
        // The payload is built once and the same instance is sent to each recipient.
        PhaseStepPayload payload = new PhaseStepPayload(entity.getId(), code, ticks, points);
        // The cast assumes the entity lives in a server level, so this is only callable on the
        // server. The false argument asks for every player whose view covers the chunk, not just
        // those at the edge of their view range.
        for (ServerPlayer player : ((ServerLevel) entity.level()).getChunkSource().chunkMap
                .getPlayers(entity.chunkPosition(), false)) {
            // Players whose connection did not negotiate PhaseStepPayload.TYPE are skipped.
            if (player.connection.hasChannel(PhaseStepPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }
}
