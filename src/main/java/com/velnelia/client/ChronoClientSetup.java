/*
 * The client half of the mod's setup, run by VelneliaMod on the client dist only. On the mod bus
 * it registers a renderer for every entity and block-entity type, every shader, the branch skies,
 * the generated book pack and the particle providers. On the game bus it adds the HUD, level-stage,
 * tick and input listeners, and on logout drops every client-side state. Each hook-up is made
 * once; payload handlers are registered with the payloads by ChronoNetwork.
 */
package com.velnelia.client;

import com.velnelia.client.entity.ChronalMobRenderers;
import com.velnelia.client.entity.ChronoEntityGeoModel;
import com.velnelia.client.entity.ForthcomingArenaRendering;
import com.velnelia.client.entity.ForthcomingGateRenderer;
import com.velnelia.client.entity.ForthcomingPageRenderer;
import com.velnelia.client.entity.ForthcomingRenderer;
import com.velnelia.client.entity.GridBossRenderer;
import com.velnelia.client.entity.GridEncounterRenderer;
import com.velnelia.client.entity.ParadoxDecoyRenderer;
import com.velnelia.client.entity.PhasingGeoRenderer;
import com.velnelia.client.entity.PlayerEchoRenderer;
import com.velnelia.client.entity.PrimevalBacktrackOrbRenderer;
import com.velnelia.client.entity.PrimevalGateRenderer;
import com.velnelia.client.entity.SpatialCutRenderer;
import com.velnelia.client.entity.TachyonInterceptorRenderer;
import com.velnelia.client.entity.TimePhaseRendering;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBossArenas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.CritParticle;
import net.minecraft.client.particle.EnchantmentTableParticle;
import net.minecraft.client.particle.EndRodParticle;
import net.minecraft.client.particle.PortalParticle;
import net.minecraft.client.particle.SuspendedTownParticle;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class ChronoClientSetup {
    /** The Chronomaly's bones a phase may take out. */
    private static final String[] CHRONOMALY_PHASE_BONES = {"head", "body"};

    private ChronoClientSetup() {
    }

    /**
     * The mod bus gets the one-time registration listeners for renderers, particles, shaders,
     * skies and book assets. The game bus gets the per-frame, per-tick and logout listeners. Every
     * listener is a static method reference, so no setup instance is kept.
     */
    public static void register(IEventBus modBus, IEventBus gameBus) {
        modBus.addListener(ChronoClientSetup::renderers);
        modBus.addListener(ChronoClientSetup::particles);
        // Each rendering class loads its own shaders from the shader event. CopperEchoRendering,
        // for one, nulls its shader, registers copper_echo with a callback that stores it, and
        // only logs a warning if loading throws, so its available() reports false and its draws
        // fall back.
        modBus.addListener(BlueCometRendering::registerShaders);
        modBus.addListener(GridCoreRendering::registerShaders);
        // Also loads the bridge and anchor shaders.
        modBus.addListener(GridPortalRendering::registerShaders);
        modBus.addListener(PrimevalArenaRendering::registerShaders);
        modBus.addListener(RapierEffects::registerShaders);
        modBus.addListener(SchrodingerRoomRendering::registerShaders);
        modBus.addListener(ForthcomingArenaRendering::shaders);
        // Also loads the eye-beam flare shader, which is private to its package.
        modBus.addListener(TimePhaseRendering::registerShaders);
        modBus.addListener(CopperEchoRendering::registerShaders);
        modBus.addListener(BranchSky::register);
        modBus.addListener(ForthcomingBookAssets::register);

        // Three separate boss-bar listeners are added, one for each of render, renderPrimeval and
        // renderOracle.
        gameBus.addListener(ChronoBossBar::render);
        gameBus.addListener(ChronoBossBar::renderPrimeval);
        gameBus.addListener(ChronoBossBar::renderOracle);
        // These two take the bus itself and add whatever listeners they need.
        GridVisuals.register(gameBus);
        ChronalBlockColors.register(gameBus);
        // BlueCometRendering registers both a tick listener and a render listener.
        gameBus.addListener(BlueCometRendering::tick);
        gameBus.addListener(BlueCometRendering::render);
        gameBus.addListener(PrimevalArenaRendering::render);
        gameBus.addListener(RapierEffects::render);
        gameBus.addListener(SchrodingerRoomRendering::render);
        gameBus.addListener(ForthcomingArenaRendering::render);
        gameBus.addListener(SchrodingerCageRendering::holdLocalPlayer);
        // ClientTickEvent.Post runs after the client's own tick work each tick.
        gameBus.addListener(ChronoClientSetup::tick);
        gameBus.addListener(ChronoClientSetup::loggingOut);
    }

    /**
     * Each registration pairs a type with a factory that the event calls with a renderer context.
     * The lambdas bind an extra argument, so one renderer class serves several types.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both grid bosses share GridBossRenderer, told apart only by the arena passed in: EYE
        // here and STASIS for the Primeval.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.LIVING_TESSERACT.get(),
                context -> new GridBossRenderer(context, GridBossArenas.Arena.EYE));
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PRIMEVAL.get(),
                context -> new GridBossRenderer(context, GridBossArenas.Arena.STASIS));
        event.registerEntityRenderer(ChronoEntityTypeRegistry.FORTHCOMING.get(), ForthcomingRenderer::new);
        // The Rift Maker has no model of its own.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.RIFT_MAKER.get(), NoopRenderer::new);

        // The three grid encounter mobs share GridEncounterRenderer, each with its own
        // GridEncounterMob.Kind.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.BRASS_SENTINEL.get(),
                context -> new GridEncounterRenderer(context, GridEncounterMob.Kind.SENTINEL));
        event.registerEntityRenderer(ChronoEntityTypeRegistry.TIME_ANCHOR.get(),
                context -> new GridEncounterRenderer(context, GridEncounterMob.Kind.ANCHOR));
        event.registerEntityRenderer(ChronoEntityTypeRegistry.CHRONO_PARASITE.get(),
                context -> new GridEncounterRenderer(context, GridEncounterMob.Kind.PARASITE));
        event.registerEntityRenderer(ChronoEntityTypeRegistry.TACHYON_INTERCEPTOR.get(),
                TachyonInterceptorRenderer::new);
        // Every Chronomaly renderer the factory builds gets a new geo model but shares the same
        // bones array.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.CHRONOMALY.get(),
                context -> new PhasingGeoRenderer<>(context, new ChronoEntityGeoModel<>("chronomaly", false, true),
                        CHRONOMALY_PHASE_BONES, 0.5F));
        // The four phasing mobs each take the matching view class from ChronalMobRenderers.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PHASING_ZOMBIE.get(), ChronalMobRenderers.ZombieView::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PHASING_SKELETON.get(),
                ChronalMobRenderers.SkeletonView::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PHASING_CREEPER.get(),
                ChronalMobRenderers.CreeperView::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PHASING_ENDERMAN.get(),
                ChronalMobRenderers.EndermanView::new);
        // The trial mage has no model of its own.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.SCHRODINGER_TEST_MAGE.get(), NoopRenderer::new);

        event.registerEntityRenderer(ChronoEntityTypeRegistry.PLAYER_ECHO.get(), PlayerEchoRenderer::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PARADOX_DECOY.get(), ParadoxDecoyRenderer::new);
        // The branch double reuses the player echo's renderer, while the chrono double has its
        // own.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.BRANCH_DOUBLE.get(), PlayerEchoRenderer::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.CHRONO_DOUBLE.get(), ChronoDoubleRenderer::new);
        // NoopRenderer gives a type a renderer that draws nothing for the entity itself.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.AXIS_ECHO.get(), NoopRenderer::new);

        event.registerEntityRenderer(ChronoEntityTypeRegistry.FORTHCOMING_PAGE.get(), ForthcomingPageRenderer::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PRIMEVAL_BACKTRACK_ORB.get(),
                PrimevalBacktrackOrbRenderer::new);
        // The Primeval arrow is drawn by the vanilla tipped-arrow renderer.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.PRIMEVAL_ARROW.get(), TippableArrowRenderer::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.SPATIAL_CUT.get(), SpatialCutRenderer::new);
        // Axis portals are drawn at the level stage by SchrodingerRoomRendering.
        event.registerEntityRenderer(ChronoEntityTypeRegistry.AXIS_PORTAL.get(), NoopRenderer::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.TIME_PARADOX.get(), NoopRenderer::new);
        event.registerEntityRenderer(ChronoEntityTypeRegistry.TIME_DILATION_FIELD.get(), NoopRenderer::new);

        // GridCoreRendering is both a shader listener above and this block entity's renderer.
        event.registerBlockEntityRenderer(GridBlocks.CORE_TYPE.get(), GridCoreRendering::new);
        event.registerBlockEntityRenderer(GridBlocks.WINDOW_TYPE.get(), FutureWindowRenderer::new);
        event.registerBlockEntityRenderer(GridBlocks.FORTHCOMING_GATE_VISUAL.get(), ForthcomingGateRenderer::new);
        event.registerBlockEntityRenderer(GridBlocks.PRIMEVAL_GATE_VISUAL.get(), PrimevalGateRenderer::new);
    }

    /** Each particle type draws from its own sprite set with the vanilla behaviour closest to it. */
    private static void particles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet hands the sprite set loaded for each type to the vanilla provider's
        // constructor. Crit backs the crack, sand grain and spark, and End Rod backs the needle
        // wake, trail and both wisps.
        event.registerSpriteSet(ChronoParticleRegistry.CHRONAL_PORTAL.get(), PortalParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.NEEDLE_WAKE.get(), EndRodParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_CRACK.get(), CritParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_MOTE.get(), SuspendedTownParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_RUNE.get(), EnchantmentTableParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_SAND_GRAIN.get(), CritParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_SPARK.get(), CritParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_TRAIL.get(), EndRodParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_WISP.get(), EndRodParticle.Provider::new);
        event.registerSpriteSet(ChronoParticleRegistry.TEMPORAL_WISP_GOLD.get(), EndRodParticle.Provider::new);
    }

    /** Ages the spell-death animations once per client tick. */
    private static void tick(ClientTickEvent.Post event) {
        // The level is null whenever no world is loaded, so spell deaths are only aged while one
        // is.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            SpellDeathRendering.tick(level);
        }
    }

    /** Leaving a world drops every client-side mirror of its state. */
    private static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // These six clears empty state that payloads and render queries filled during the session,
        // such as the boxed, caged and spell-death entries set by phaseStep and RiftEchoClient's
        // cached echo answers.
        EpochBookClient.clear();
        TemporalStasisClientState.clear();
        SchrodingerCageRendering.clear();
        SchrodingerRoomRendering.clear();
        SpellDeathRendering.clear();
        RiftEchoClient.clear();
    }
}
