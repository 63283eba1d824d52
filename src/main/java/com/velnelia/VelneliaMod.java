/*
 * The mod's entry point, constructed by NeoForge. It attaches every deferred register and mod-bus
 * listener to the mod bus, adds every game-bus listener to NeoForge's bus, and on the client dist
 * only runs the client setup. Each hook-up here is called exactly once.
 */
package com.velnelia;

import com.velnelia.axis.AxisWorld;
import com.velnelia.branch.BranchWorlds;
import com.velnelia.client.ChronoClientSetup;
import com.velnelia.effect.ForthcomingSeals;
import com.velnelia.entity.ForthcomingFight;
import com.velnelia.entity.ParadoxDecoys;
import com.velnelia.item.ClockworkKeyAcceleration;
import com.velnelia.item.EpochBookCasting;
import com.velnelia.item.TemporalCurios;
import com.velnelia.item.TemporalShardItem;
import com.velnelia.item.TimeSandItem;
import com.velnelia.item.UnwrittenPageAnvils;
import com.velnelia.item.WatcherRapierItem;
import com.velnelia.network.ChronoNetwork;
import com.velnelia.recipe.SpellbookUpgradeRecipe;
import com.velnelia.registry.AxisBlocks;
import com.velnelia.registry.ChronoAttributes;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.registry.ChronoSpellRegistry;
import com.velnelia.spell.SpatialCutSpell;
import com.velnelia.temporal.ChronalRates;
import com.velnelia.temporal.SandsOfTime;
import com.velnelia.temporal.SpellDeath;
import com.velnelia.temporal.TemporalDilationHandler;
import com.velnelia.temporal.TimeSandBlocks;
import com.velnelia.temporal.box.SchrodingerTrap;
import com.velnelia.temporal.box.SchrodingerTrial;
import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.tesseract.BranchTravel;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridExtremeBlock;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridTravel;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("velnelia")
public final class VelneliaMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("velnelia");

    public VelneliaMod(IEventBus modBus, ModContainer container) {
        IEventBus game = NeoForge.EVENT_BUS;
        registerContent(modBus, game);
        registerGame(game);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ChronoClientSetup.register(modBus, game);
        }
    }

    /**
     * Registries and mod-bus listeners. The block registers come first so their block items are
     * queued on the item register before any registry event fires.
     */
    private static void registerContent(IEventBus modBus, IEventBus game) {
        AxisBlocks.register(modBus);
        GridBlocks.register(modBus);
        modBus.addListener(GridBlocks::cacheType);
        ChronoItemRegistry.register(modBus);
        ChronoEntityTypeRegistry.register(modBus);
        ChronoMobEffectRegistry.register(modBus);
        ChronoParticleRegistry.register(modBus);
        ChronoSounds.register(modBus);
        ChronoAttributes.register(modBus);
        ChronoSchools.register(modBus);
        ChronoSpellRegistry.register(modBus);
        SpellbookUpgradeRecipe.register(modBus);
        GridGravity.registerData(modBus);
        TemporalCurios.register(modBus, game);
        ChronalRates.register(modBus, game);
        SandsOfTime.register(modBus);
        ChronoNetwork.register(modBus);
    }

    /** Game-bus listeners of every system. */
    private static void registerGame(IEventBus game) {
        AxisWorld.register(game);
        SpatialCutSpell.register(game);
        BlueShift.register(game);
        TimeSandBlocks.register(game);
        SchrodingerTrap.register(game);
        SchrodingerTrial.register(game);
        UnwrittenPageAnvils.register(game);
        EpochBookCasting.register(game);
        ForthcomingSeals.register(game);
        ForthcomingFight.register(game);
        GridTravel.register(game);
        GridExtremeBlock.register(game);
        TemporalDilationHandler.register(game);
        ClockworkKeyAcceleration.register(game);
        game.addListener(TimeSandItem::interact);
        game.addListener(TimeSandItem::onAnvilUpdate);
        game.addListener(TemporalShardItem::interactBlock);
        game.addListener(TemporalShardItem::interact);
        game.addListener(WatcherRapierItem::ignoreHurtCooldown);
        game.addListener(WatcherRapierItem::showImpact);
        game.addListener(SpellDeath::onDeath);
        game.addListener(BranchWorlds::onTick);
        game.addListener(BranchWorlds::onStop);
        game.addListener(BranchTravel::onTick);
        game.addListener(ParadoxDecoys::onTarget);
        game.addListener(ParadoxDecoys::onLeave);
        game.addListener(ParadoxDecoys::onServerTick);
        game.addListener(ParadoxDecoys::onStop);
        // A spell cast by a player from a book, sword or scroll may queue an Epoch book echo.
        game.addListener((SpellOnCastEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                EpochBookCasting.manualCast(player, SpellRegistry.getSpell(event.getSpellId()),
                        event.getSpellLevel(), event.getCastSource());
            }
        });
        // The cage holds, releases and sends into the trial every trapped entity, once a tick. A
        // held creature skips its own tick; a player is pinned by hold and keeps ticking.
        game.addListener((EntityTickEvent.Pre event) -> {
            if (event.getEntity().level() instanceof ServerLevel level
                    && SchrodingerTrap.hold(level, event.getEntity()) && !(event.getEntity() instanceof ServerPlayer)) {
                event.setCanceled(true);
            }
        });
    }
}
