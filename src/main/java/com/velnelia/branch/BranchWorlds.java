/*
 * Loads branch dimensions into the running server on demand and unloads them after a period with
 * no one in them. open builds a ServerLevel from a BranchSave record and its recipe, registers it
 * in the server's level map and starts tracking it in EMPTY_SINCE. onTick, driven by the server
 * tick, runs echoes in occupied branches, copies clocks back into BranchSave and closes branches
 * left empty too long, while onStop writes the final clocks. Only branches opened through open are
 * tracked, so other levels are never unloaded here.
 */
package com.velnelia.branch;

import com.velnelia.VelneliaMod;
import com.velnelia.mixin.BranchStorageAccessor;
import com.velnelia.tesseract.BranchTravel;
import com.mojang.serialization.Lifecycle;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Lifecycle for time_branch dimensions: opened on demand, unloaded once idle.
public final class BranchWorlds {
    /**
     * Per server, the overworld game tick at which each open branch was last seen occupied or was
     * opened; weak keys let a discarded server's map go, and onStop also removes it.
     */
    private static final Map<MinecraftServer, Map<ResourceKey<Level>, Long>> EMPTY_SINCE = new WeakHashMap<>();
    /**
     * Counted in overworld ticks but checked only every hundred ticks: a branch last seen occupied
     * at tick 1000 unloads at the check on tick 4600.
     */
    private static final int IDLE_TICKS = 3600;
    /**
     * Progress listener that ignores every callback, passed in when a branch level is built.
     */
    private static final ChunkProgressListener QUIET = new ChunkProgressListener() {
        @Override
        public void updateSpawnPos(ChunkPos center) {
        }

        @Override
        public void onStatusChange(ChunkPos pos, ChunkStatus status) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    };

    private BranchWorlds() {
    }

    public static ServerLevel open(MinecraftServer server, BranchSave.Entry entry) {
        // Reuses an already loaded level, so calling open twice returns the same instance and
        // never registers a second one.
        Map<ResourceKey<Level>, ServerLevel> loaded = server.forgeGetWorldMap();
        ServerLevel existing = loaded.get(entry.key());
        if (existing != null) {
            return existing;
        }

        BranchRecipe recipe = entry.recipe();
        RegistryAccess access = server.registryAccess();
        // The dimension type depends only on whether the recipe is a past branch.
        ResourceKey<DimensionType> kind = ResourceKey.create(Registries.DIMENSION_TYPE,
                ResourceLocation.fromNamespaceAndPath("velnelia",
                        recipe.past() ? "past_branch" : "future_branch"));
        BranchChunkGenerator generator = generator(server, recipe);
        LevelStem stem = new LevelStem(access.registryOrThrow(Registries.DIMENSION_TYPE).getHolderOrThrow(kind),
                generator);

        // Copies the server's level settings but uses the recipe seed, with structure generation
        // and the bonus chest turned off.
        PrimaryLevelData settings = new PrimaryLevelData(server.getWorldData().getLevelSettings(),
                new WorldOptions(recipe.seed(), false, false),
                PrimaryLevelData.SpecialWorldProperty.NONE,
                Lifecycle.stable());
        BlockPos arrival = generator.arrival();
        // Spawn falls back to the origin when the generator has no arrival point.
        settings.setSpawn(arrival != null ? arrival : BlockPos.ZERO, 0);
        settings.setInitialized(true);
        // Restores the clocks last stored through updateClock, or the record's defaults for a
        // branch never opened before.
        settings.setGameTime(entry.time);
        settings.setDayTime(entry.day);

        // Uses the server's own level storage, the recipe seed for biome lookups, no extra
        // spawners, tick time on and no random-sequence data.
        ServerLevel level = new ServerLevel(server,
                Util.backgroundExecutor(),
                ((BranchStorageAccessor) server).velnelia$storage(),
                settings,
                entry.key(),
                stem,
                QUIET,
                false,
                BiomeManager.obfuscateSeed(recipe.seed()),
                List.of(),
                true,
                null);
        // Registering before posting Load lets listeners find the level in the server's map;
        // markWorldsDirty makes the server rebuild its cached list of levels.
        loaded.put(entry.key(), level);
        server.markWorldsDirty();
        // Tracking starts at the current overworld tick, so a branch nobody enters still unloads
        // after IDLE_TICKS.
        EMPTY_SINCE.computeIfAbsent(server, ignored -> new HashMap<>()).put(entry.key(), server.overworld().getGameTime());
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    public static BranchChunkGenerator generator(MinecraftServer server, BranchRecipe recipe) {
        Registry<Biome> biomes = server.registryAccess().registryOrThrow(Registries.BIOME);
        // Flat settings with no structure overrides and no layers, using the primary palette's
        // biome.
        FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.of(HolderSet.direct()),
                biomes.getHolderOrThrow(biome(recipe.palette(), recipe.past())), List.of());
        // Region palettes become biomes in the same order as terrain.regions, so indices from
        // BranchTerrain.region line up with this list; the cast only widens the holder type.
        Optional<BiomeSource> source = recipe.terrain().map(terrain -> new BranchBiomeSource(
                terrain.regions().stream().map(palette -> biomes.getHolderOrThrow(biome(palette, recipe.past())))
                        .<Holder<Biome>>map(holder -> holder).toList(),
                terrain,
                recipe.seed()
        ));
        return new BranchChunkGenerator(flat, recipe, source);
    }

    private static ResourceKey<Biome> biome(BranchRecipe.Palette palette, boolean past) {
        // Only VERDANT depends on past; every other palette maps to one biome in both directions.
        return switch (palette) {
            case VERDANT -> past ? Biomes.OLD_GROWTH_PINE_TAIGA : Biomes.FLOWER_FOREST;
            case VOLCANIC -> Biomes.WINDSWEPT_HILLS;
            case AMBER -> Biomes.BADLANDS;
            case GLACIAL -> Biomes.SNOWY_PLAINS;
            case PRISMATIC -> Biomes.LUSH_CAVES;
        };
    }

    // Every ten ticks, ticks echoes in occupied branches; every hundred, stores their
    // clocks and unloads branches that stayed empty for IDLE_TICKS.
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Nothing to do until open has run for this server.
        Map<ResourceKey<Level>, Long> empty = EMPTY_SINCE.get(server);
        if (empty == null) {
            return;
        }

        long gameTick = server.overworld().getGameTime();
        // All work happens only on overworld ticks divisible by 10.
        if (gameTick % 10 != 0) {
            return;
        }
        BranchSave state = BranchSave.of(server);
        Map<ResourceKey<Level>, ServerLevel> loaded = server.forgeGetWorldMap();
        // Iterates a copy because the loop removes unloaded branches from empty.
        for (Map.Entry<ResourceKey<Level>, Long> tracked : List.copyOf(empty.entrySet())) {
            ServerLevel level = loaded.get(tracked.getKey());
            // A tracked key whose level is not loaded is skipped and left in the map.
            if (level == null) {
                continue;
            }
            BranchSave.Entry entry = state.get(tracked.getKey());
            if (entry != null && !level.players().isEmpty()) {
                BranchTravel.tickEchoes(level, state, entry);
            }
            if (gameTick % 100 != 0) {
                continue;
            }
            // Clocks are stored every hundred ticks, including while players are present.
            state.updateClock(entry, level.getGameTime(), level.getDayTime());

            // Players or forced chunks count as occupied and restart the idle timer.
            if (!level.players().isEmpty() || !level.getForcedChunks().isEmpty()) {
                empty.put(tracked.getKey(), gameTick);
            } else if (gameTick - tracked.getValue() >= IDLE_TICKS) {
                // Saves with flushing before the Unload event and removal, and stops tracking
                // before closing, so the server map never holds a closed level.
                level.save(null, true, false);
                NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
                loaded.remove(tracked.getKey());
                server.markWorldsDirty();
                empty.remove(tracked.getKey());
                try {
                    level.close();
                } catch (IOException error) {
                    // A close failure is only logged; the branch is already unregistered and
                    // untracked.
                    VelneliaMod.LOGGER.error("Could not close time branch {}", tracked.getKey().location(), error);
                }
            }
        }
    }

    public static void onStop(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Removing the server's entry stops onTick from doing any more work for it.
        Map<ResourceKey<Level>, Long> empty = EMPTY_SINCE.remove(server);
        if (empty == null) {
            return;
        }
        BranchSave state = BranchSave.of(server);
        empty.keySet().forEach(key -> {
            ServerLevel level = server.forgeGetWorldMap().get(key);
            if (level != null) {
                // Writes the last clocks of branches still loaded into BranchSave so they reach
                // its saved data.
                state.updateClock(state.get(key), level.getGameTime(), level.getDayTime());
            }
        });
    }
}
