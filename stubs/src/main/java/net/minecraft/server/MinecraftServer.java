/*
 * Stand-in for Minecraft 1.21.1's MinecraftServer, holding only what the mod calls.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The stand-in server. Construct it on the thread that will tick it (that is its server thread).
 * It reads the data-driven registries (damage_type, dimension_type, worldgen/biome, enchantment,
 * dimension; worldgen/structure_set stays empty) from data/NS/REGISTRY/PATH.json on the classpath, with the vanilla damage types,
 * biomes and the overworld type present without files, then makes the overworld plus one level
 * per dimension file. tickServer() runs one tick; stopServer() saves and closes.
 */
public class MinecraftServer implements Executor {
    private static final ResourceLocation FLAT = ResourceLocation.withDefaultNamespace("flat");
    private static final ChunkProgressListener NO_PROGRESS = new ChunkProgressListener() {
        @Override public void updateSpawnPos(ChunkPos center) {}
        @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
        @Override public void start() {}
        @Override public void stop() {}
    };

    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final PrimaryLevelData worldData;
    private final RegistryAccess registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private List<ServerLevel> levelList;
    private final PlayerList playerList;
    private int tickCount;

    /** A survival world on normal difficulty with the given seed. */
    public MinecraftServer(long seed) {
        this(new LevelSettings("world", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules()), seed);
    }

    public MinecraftServer(LevelSettings settings, long seed) {
        this.storageSource = new LevelStorageSource.LevelStorageAccess(settings.levelName());
        this.worldData = new PrimaryLevelData(settings, new WorldOptions(seed, true, false), PrimaryLevelData.SpecialWorldProperty.NONE, Lifecycle.stable());
        this.registries = loadRegistries();
        this.playerList = new PlayerList(this, 10);
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> stem : registries.registryOrThrow(Registries.LEVEL_STEM).entrySet()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, stem.getKey().location());
            levels.put(key, new ServerLevel(this, this, storageSource, worldData, key, stem.getValue(), NO_PROGRESS, false,
                    BiomeManager.obfuscateSeed(seed), List.of(), key.equals(Level.OVERWORLD), null));
        }
        levels.values().forEach(level -> NeoForge.EVENT_BUS.post(new LevelEvent.Load(level)));
    }

    // ---- registries read from the classpath

    private static RegistryAccess loadRegistries() {
        Objects.requireNonNull(Blocks.AIR); // runs Blocks' static init, which registers the vanilla blocks files may name
        MappedRegistry<DamageType> damageTypes = load(Registries.DAMAGE_TYPE, DamageType.CODEC);
        DamageTypes.bootstrap((key, type) -> registerMissing(damageTypes, key, type));
        MappedRegistry<DimensionType> dimensionTypes = load(Registries.DIMENSION_TYPE, DimensionType.DIRECT_CODEC);
        ResourceKey<DimensionType> overworldType = ResourceKey.create(Registries.DIMENSION_TYPE, Level.OVERWORLD.location());
        registerMissing(dimensionTypes, overworldType, new DimensionType(-64, 384, 384, Level.OVERWORLD.location()));
        MappedRegistry<Biome> biomes = load(Registries.BIOME, Biome.DIRECT_CODEC);
        // Vanilla biomes without a file each get a default Biome in this stub, unlike Minecraft,
        // whose built-in biomes carry their own climate and effects.
        for (ResourceKey<Biome> biome : MinecraftServer.<Biome>constants(Biomes.class)) registerMissing(biomes, biome, new Biome());
        MappedRegistry<Enchantment> enchantments = load(Registries.ENCHANTMENT, Enchantment.DIRECT_CODEC);

        if (!BuiltInRegistries.CHUNK_GENERATOR.containsKey(FLAT)) Registry.register(BuiltInRegistries.CHUNK_GENERATOR, FLAT, FlatLevelSource.CODEC);
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        Map<ResourceLocation, JsonElement> files = dataFiles(Registries.LEVEL_STEM.location().getPath());
        Biome.decodingWith(biomes, () -> {
            JsonElement overworld = files.remove(Level.OVERWORLD.location());
            // Without an overworld file, this stub's overworld is a flat generator with no layers
            // over plains, where Minecraft's default overworld uses its noise generator.
            stems.register(ResourceKey.create(Registries.LEVEL_STEM, Level.OVERWORLD.location()), overworld != null
                    ? decodeStem(overworld.getAsJsonObject(), dimensionTypes)
                    : new LevelStem(dimensionTypes.getHolderOrThrow(overworldType), new FlatLevelSource(
                            new FlatLevelGeneratorSettings(java.util.Optional.empty(), biomes.getHolderOrThrow(Biomes.PLAINS), List.of()))));
            files.forEach((id, json) -> stems.register(ResourceKey.create(Registries.LEVEL_STEM, id), decodeStem(json.getAsJsonObject(), dimensionTypes)));
            return null;
        });
        MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(Registries.STRUCTURE_SET); // no structures in the stand-in
        return new RegistryAccess.ImmutableRegistryAccess(List.of(damageTypes, dimensionTypes, biomes, enchantments, stems, structureSets));
    }

    private static <T> MappedRegistry<T> load(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        dataFiles(key.location().getPath()).forEach((id, json) ->
                registry.register(ResourceKey.create(key, id), codec.parse(JsonOps.INSTANCE, json).getOrThrow()));
        return registry;
    }

    private static <T> void registerMissing(MappedRegistry<T> registry, ResourceKey<T> key, T value) {
        if (!registry.containsKey(key.location())) registry.register(key, value);
    }

    /** The ResourceKey constants a vanilla keys class (e.g. Biomes) declares. */
    @SuppressWarnings("unchecked")
    private static <T> List<ResourceKey<T>> constants(Class<?> holder) {
        List<ResourceKey<T>> keys = new ArrayList<>();
        for (Field field : holder.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof ResourceKey<?> key) keys.add((ResourceKey<T>) key);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    /** {"type": dimension type id, "generator": {"type": generator id, ...that generator's fields}}. */
    private static LevelStem decodeStem(JsonObject json, Registry<DimensionType> dimensionTypes) {
        ResourceKey<DimensionType> type = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.parse(json.get("type").getAsString()));
        JsonObject generator = json.getAsJsonObject("generator");
        ResourceLocation kind = ResourceLocation.parse(generator.get("type").getAsString());
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.get(kind);
        if (codec == null) throw new IllegalStateException("Unknown chunk generator type " + kind);
        return new LevelStem(dimensionTypes.getHolderOrThrow(type), codec.codec().parse(JsonOps.INSTANCE, generator).getOrThrow());
    }

    /** Every data/NS/PATH/**.json on the classpath, by NS:relative path without .json. */
    private static Map<ResourceLocation, JsonElement> dataFiles(String path) {
        Map<ResourceLocation, JsonElement> found = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : MinecraftServer.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            for (URL root : Collections.list(roots)) {
                if (root.getProtocol().equals("file")) {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> namespaces = Files.list(data)) {
                        for (Path namespace : namespaces.toList()) {
                            Path dir = namespace.resolve(path);
                            if (!Files.isDirectory(dir)) continue;
                            try (Stream<Path> walk = Files.walk(dir)) {
                                for (Path file : walk.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                                    String rel = dir.relativize(file).toString().replace('\\', '/');
                                    found.put(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(), rel.substring(0, rel.length() - 5)),
                                            JsonParser.parseString(Files.readString(file)));
                                }
                            }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String[] parts = entry.getName().split("/", 3);
                        String prefix = parts.length == 3 ? parts[2] : "";
                        if (!parts[0].equals("data") || !prefix.startsWith(path + "/") || !prefix.endsWith(".json")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            found.put(ResourceLocation.fromNamespaceAndPath(parts[1], prefix.substring(path.length() + 1, prefix.length() - 5)),
                                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    // ---- levels, players, data

    public RegistryAccess registryAccess() {
        return registries;
    }

    public PrimaryLevelData getWorldData() {
        return worldData;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** The live map of levels; after changing it call markWorldsDirty. */
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    /** Makes the next tick rebuild its list of levels from the map. */
    public void markWorldsDirty() {
        levelList = null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        if (levelList == null) levelList = List.copyOf(levels.values());
        return levelList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs now on the server thread; from other threads, at the end of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    // ---- ticking

    /** One server tick: ServerTickEvent.Pre, each level between LevelTickEvent Pre/Post, ServerTickEvent.Post, queued tasks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        // Only levels are ticked in this stub; Minecraft's tickServer also ticks the player list,
        // connections and functions, and autosaves periodically.
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        // Queued tasks run at the end of each tickServer in this stub; Minecraft's server drains
        // its task queue from its run loop between ticks instead.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Posts ServerStoppingEvent, saves every level, then unloads and closes them. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        // Only each level's saved data is written in this stub; Minecraft's stopServer also saves
        // and removes players and writes the world data to storage.
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.save(null, true, false);
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            try {
                level.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        levels.clear();
        markWorldsDirty();
    }
}
