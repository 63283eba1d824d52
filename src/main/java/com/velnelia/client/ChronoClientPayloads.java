/*
 * The client side of the mod's payloads: each handler hands the payload to the client method that
 * already accepts it. Phase steps are dispatched by their code to the box, cage, grid shift, spell
 * death and Epoch book mark states.
 */
package com.velnelia.client;

import com.velnelia.item.ClockworkKeyAcceleration;
import com.velnelia.item.EpochPalette;
import com.velnelia.network.BranchPortalPayload;
import com.velnelia.network.ChronalBlockTintPayload;
import com.velnelia.network.ClockworkKeySourcesPayload;
import com.velnelia.network.EpochParticleScopePayload;
import com.velnelia.network.GridCorePayload;
import com.velnelia.network.GridHorizonPayload;
import com.velnelia.network.GridInnerRoutePayload;
import com.velnelia.network.GridOuterLayersPayload;
import com.velnelia.network.GridParasitePayload;
import com.velnelia.network.GridPortalPayload;
import com.velnelia.network.GridRoomActorsPayload;
import com.velnelia.network.PhaseStepPayload;
import com.velnelia.network.RapierTrailPayload;
import com.velnelia.network.SchrodingerRoomPayload;
import com.velnelia.temporal.SpellDeath;

public final class ChronoClientPayloads {
    private ChronoClientPayloads() {}

    /**
     * The code picks both the target and which payload fields it reads: the box and cage states
     * take the entity id and ticks, spell deaths also take the points, and Epoch marks take only
     * the id. Codes outside 3 to 11 fall to the empty default and are dropped without effect.
     */
    public static void phaseStep(PhaseStepPayload payload) {
        int id = payload.entityId();
        switch (payload.code()) {
            case 3 -> TemporalStasisClientState.setBoxed(id, payload.ticks());
            case 4 -> SchrodingerCageRendering.setCaging(id, payload.ticks());
            // Codes 5 and 6 share one branch: code 5 passes true and code 6 passes false to
            // GridVisuals.shift, and the entity id is not used.
            case 5, 6 -> GridVisuals.shift(payload.code() == 5);
            // Codes 7, 8 and 9 differ only in the SpellDeath.Kind they start, so code 8 starts a
            // YELLOW death with the payload's own ticks and points.
            case 7 -> SpellDeathRendering.start(id, SpellDeath.Kind.BOX, payload.ticks(), payload.points());
            case 8 -> SpellDeathRendering.start(id, SpellDeath.Kind.YELLOW, payload.ticks(), payload.points());
            case 9 -> SpellDeathRendering.start(id, SpellDeath.Kind.BLUE, payload.ticks(), payload.points());
            // Codes 10 and 11 mark the entity gold or blue; the payload's ticks and points are
            // ignored here.
            case 10 -> EpochBookClient.mark(id, EpochPalette.GOLD);
            case 11 -> EpochBookClient.mark(id, EpochPalette.BLUE);
            default -> { }
        }
    }

    /**
     * The branch payload goes to the same SchrodingerRoomRendering class as schrodingerRoom below,
     * through acceptBranch instead of apply.
     */
    public static void branchPortal(BranchPortalPayload payload) {
        SchrodingerRoomRendering.acceptBranch(payload);
    }

    public static void blockTint(ChronalBlockTintPayload payload) {
        ChronalBlockColors.accept(payload);
    }

    public static void clockworkSources(ClockworkKeySourcesPayload payload) {
        ClockworkKeyAcceleration.accept(payload);
    }

    /**
     * Only the palette is read; the payload's other fields are not passed on.
     */
    public static void particleScope(EpochParticleScopePayload payload) {
        EpochBookClient.particlePacket(payload.palette());
    }

    /**
     * The seven grid handlers from here down each forward the whole payload to a separately named
     * accept method of GridPortalRendering.
     */
    public static void gridPortal(GridPortalPayload payload) {
        GridPortalRendering.accept(payload);
    }

    public static void gridOuterLayers(GridOuterLayersPayload payload) {
        GridPortalRendering.acceptOuterLayers(payload);
    }

    public static void gridInnerRoute(GridInnerRoutePayload payload) {
        GridPortalRendering.acceptInnerRoute(payload);
    }

    public static void gridHorizon(GridHorizonPayload payload) {
        GridPortalRendering.acceptHorizon(payload);
    }

    public static void gridCore(GridCorePayload payload) {
        GridPortalRendering.acceptCore(payload);
    }

    public static void gridParasite(GridParasitePayload payload) {
        GridPortalRendering.acceptParasite(payload);
    }

    public static void gridRoomActors(GridRoomActorsPayload payload) {
        GridPortalRendering.acceptActors(payload);
    }

    /** The server's trail arrives as the real, not predicted, one. */
    public static void rapierTrail(RapierTrailPayload payload) {
        RapierEffects.accept(payload, false);
    }

    public static void schrodingerRoom(SchrodingerRoomPayload payload) {
        SchrodingerRoomRendering.apply(payload);
    }
}
