/*
 * Generates a time branch from its recipe alone. Every block is a function of its coordinates: a
 * column's palette comes from the terrain region, its ground and overhead band from the landscape
 * pattern (or, for EPOCH and for recipes without terrain, from the recipe's shape), then the
 * landscape's spheres, tendrils, spires and cave seams, water up to the sea level, and a
 * decoration of trees, ruins or crystals on dry ground. fillFromNoise, getBaseHeight,
 * getBaseColumn and matchesTerrain all read that function, so they agree with one another and
 * with the placed world. The arrival, the exit column and natural landings are found in the same
 * function without a level. Biomes come from the BranchBiomeSource when the recipe has terrain,
 * otherwise from the flat settings' biome.
 */
package com.velnelia.branch;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** Chunk generator of a time branch dimension. */
public final class BranchChunkGenerator extends FlatLevelSource {
    public static final MapCodec<BranchChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings").forGetter(FlatLevelSource::settings),
            BranchRecipe.CODEC.fieldOf("recipe").forGetter(generator -> generator.recipe),
            BiomeSource.CODEC.optionalFieldOf("biome_source").forGetter(generator -> generator.biomes)
    ).apply(instance, BranchChunkGenerator::new));

    /**
     * Where branches generated before terrain existed put their visitors: the centre of a built
     * landing at x = z = 0, whose return gate stood at LEGACY_RETURN. Terrain without a recipe
     * terrain is flattened to one below LEGACY_ENTRY around the origin, so both stay on ground.
     */
    public static final BlockPos LEGACY_ENTRY = new BlockPos(0, 65, 0);
    public static final BlockPos LEGACY_RETURN = new BlockPos(0, 65, -6);

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final int LOWEST = BranchLandscape.LOWEST, OPEN_SKY = BranchLandscape.OPEN_SKY;
    /** No column or feet height. */
    private static final int NONE = Integer.MIN_VALUE;
    /** How far from the origin the arrival is searched for, in blocks on each axis. */
    private static final int ARRIVAL_SEARCH = 128;
    /**
     * The exit column is looked for this many blocks north of the arrival, within EXIT_SEARCH;
     * failing that, anywhere from EXIT_CLEARANCE to EXIT_OFFSET + EXIT_SEARCH around the arrival.
     */
    private static final int EXIT_OFFSET = 9, EXIT_SEARCH = 6, EXIT_CLEARANCE = 4;
    /** Features stay this far (on both axes) from the origin, keeping the landing clear. */
    private static final int CLEAR_LANDING = 8;
    /** Tallest reach of a feature above its feet. */
    private static final int FEATURE_HEIGHT = 10;

    private final BranchRecipe recipe;
    private final Optional<BiomeSource> biomes;
    /** Null for recipes from before terrain existed. */
    private final BranchTerrain terrain;
    /** Null without terrain or when the terrain carries no landscape; then the shape decides. */
    private final BranchLandscape landscape;
    /** Water rises to sea in columns whose ground stays below it, only when floods is set. */
    private final int sea;
    private final boolean floods;
    private final Feature.Kind decoration;
    /** Arrival and exit, found on first use. */
    private volatile Landmarks landmarks;

    private record Landmarks(BlockPos arrival, BlockPos exit) {}

    public BranchChunkGenerator(FlatLevelGeneratorSettings settings, BranchRecipe recipe, Optional<BiomeSource> biomes) {
        super(settings);
        this.recipe = recipe;
        this.biomes = biomes;
        this.terrain = recipe.terrain().orElse(null);
        this.landscape = terrain == null ? null : terrain.landscape().orElse(null);
        this.sea = terrain == null ? NONE : landscape == null ? terrain.water().level : landscape.seaLevel(terrain.water());
        this.floods = terrain != null && terrain.water().fills && (landscape == null || !landscape.dryVoid());
        this.decoration = terrain == null
                ? recipe.shape() == BranchRecipe.Shape.FOREST ? Feature.Kind.TREE : null
                : switch (terrain.decoration()) {
                    case GROVES -> Feature.Kind.TREE;
                    case RUINS -> Feature.Kind.RUIN;
                    case CRYSTALS -> Feature.Kind.CRYSTAL;
                };
    }

    @Override
    protected MapCodec<BranchChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public BiomeSource getBiomeSource() {
        return biomes.orElseGet(super::getBiomeSource);
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(getBiomeSource(), randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    /** Feet position where visitors arrive, near the origin; null when no ground is found. */
    public BlockPos arrival() {
        return landmarks().arrival();
    }

    /** Feet position of the return column; null when there is no dry ground near the arrival. */
    public BlockPos exit() {
        return landmarks().exit();
    }

    /** The natural standing spot in pos's column, ignoring pos's height; null if there is none. */
    public BlockPos naturalLanding(BlockPos pos) {
        int feet = feet(pos.getX(), pos.getZ(), true);
        return feet == NONE ? null : new BlockPos(pos.getX(), feet, pos.getZ());
    }

    /** Whether the block at pos is still the one this generator placed there. */
    public boolean matchesTerrain(BlockPos pos, BlockState state) {
        return state.equals(stateAt(pos.getX(), pos.getY(), pos.getZ()));
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos at = chunk.getPos();
        int min = Math.max(chunk.getMinBuildHeight(), LOWEST);
        int max = chunk.getMaxBuildHeight() - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = at.getMinBlockX(); x <= at.getMaxBlockX(); x++) {
            for (int z = at.getMinBlockZ(); z <= at.getMaxBlockZ(); z++) {
                Column column = column(x, z);
                for (int y = min, high = Math.min(max, column.highest()); y <= high; y++) {
                    BlockState state = base(column, x, y, z);
                    if (!state.isAir()) chunk.setBlockState(pos.set(x, y, z), state, false);
                }
            }
        }
        // Features are stamped afterwards and only into air, the same rule stateAt applies.
        for (Feature feature : features(at.getMinBlockX(), at.getMinBlockZ(), at.getMaxBlockX(), at.getMaxBlockZ())) {
            for (int x = Math.max(at.getMinBlockX(), feature.x - 2); x <= Math.min(at.getMaxBlockX(), feature.x + 2); x++) {
                for (int z = Math.max(at.getMinBlockZ(), feature.z - 2); z <= Math.min(at.getMaxBlockZ(), feature.z + 2); z++) {
                    for (int y = Math.max(min, feature.feet); y <= Math.min(max, feature.feet + FEATURE_HEIGHT); y++) {
                        BlockState state = feature.at(x, y, z);
                        if (state != null && chunk.getBlockState(pos.set(x, y, z)).isAir()) {
                            chunk.setBlockState(pos, state, false);
                        }
                    }
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, Set.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        Column column = column(x, z);
        List<Feature> near = features(x, z, x, z);
        for (int y = Math.min(level.getMaxBuildHeight() - 1, reach(column, near));
             y >= Math.max(level.getMinBuildHeight(), LOWEST); y--) {
            if (type.isOpaque().test(at(column, near, x, y, z))) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int min = level.getMinBuildHeight();
        BlockState[] states = new BlockState[level.getHeight()];
        Arrays.fill(states, AIR);
        Column column = column(x, z);
        List<Feature> near = features(x, z, x, z);
        for (int y = Math.max(min, LOWEST), high = Math.min(level.getMaxBuildHeight() - 1,
                reach(column, near)); y <= high; y++) {
            states[y - min] = at(column, near, x, y, z);
        }
        return new NoiseColumn(min, states);
    }

    /** The highest y the column or any feature reaching it can occupy. */
    private static int reach(Column column, List<Feature> near) {
        int high = column.highest() + FEATURE_HEIGHT;
        for (Feature feature : near) high = Math.max(high, feature.feet + FEATURE_HEIGHT);
        return high;
    }

    // --- The terrain function -------------------------------------------------------------------

    /**
     * One column's inputs: its palette's blocks, ground profile, landscape accents (null without
     * a landscape) and the top of its water (NONE when dry).
     */
    private record Column(Materials materials, BranchLandscape.Profile ground,
                          BranchLandscape.Accents accents, int waterTop) {
        /** The highest y anything of the column (features aside) can occupy. */
        int highest() {
            int high = Math.max(ground.top(), waterTop);
            if (ground.roof() != OPEN_SKY) high = Math.max(high, ground.roofEnd());
            if (accents != null) {
                if (accents.orb() != null) high = Math.max(high, Math.max(accents.orb().high(), accents.orb().pond()));
                if (accents.east() != null) high = Math.max(high, accents.east().high());
                if (accents.west() != null) high = Math.max(high, accents.west().high());
                high = Math.max(high, ground.top() + accents.spire());
            }
            return high;
        }
    }

    private Column column(int x, int z) {
        BranchRecipe.Palette palette = terrain == null ? recipe.palette()
                : terrain.regions().get(terrain.region(recipe.seed(), x, z));
        BranchLandscape.Profile ground = landscape == null || landscape.pattern() == BranchLandscape.Pattern.EPOCH
                ? shapeGround(x, z)
                : landscape.ground(recipe, x, z, palette, sea, terrain.relief());
        BranchLandscape.Accents accents = landscape == null ? null : landscape.accents(recipe, x, z, ground.top());
        // Water stands only over real ground that lies below the sea.
        int waterTop = floods && ground.top() >= LOWEST && ground.top() < sea ? sea : NONE;
        return new Column(Materials.of(palette, recipe.past()), ground, accents, waterTop);
    }

    /**
     * Ground for the shape alone. Within 12 blocks of the origin it lies flat one below
     * LEGACY_ENTRY, and over the next 20 it blends into the shape's own heights.
     */
    private BranchLandscape.Profile shapeGround(int x, int z) {
        double broad = recipe.noise(x, z, 96, 0x71);
        double fine = recipe.noise(x, z, 23, 0x73);
        double blend = Math.clamp((Math.hypot(x, z) - 12.0) / 20.0, 0.0, 1.0);
        int floor = LEGACY_ENTRY.getY() - 1;
        int rolling = floor + (int) Math.round(blend * (broad * 12 + fine * 4));
        return switch (recipe.shape()) {
            case FOREST, STRATA -> BranchLandscape.Profile.ground(rolling);
            // Terraces 10 blocks apart.
            case PLATES -> BranchLandscape.Profile.ground(floor + (int) Math.round(blend * 10 * Math.floor(broad * 3)));
            // A ceiling band 24 to 30 blocks above the floor.
            case CAVERNS -> {
                int roof = rolling + 27 + (int) (fine * 3);
                yield new BranchLandscape.Profile(rolling, LOWEST, roof, roof + 18);
            }
            // Thin ribbons hang along the zero line of a noise, about 22 blocks above the floor.
            case RIBBONS -> {
                int ribbon = floor + 22 + (int) (broad * 14);
                yield Math.abs(recipe.noise(x, z, 47, 0x77)) < 0.06 && blend > 0.0
                        ? new BranchLandscape.Profile(rolling, LOWEST, ribbon, ribbon + 1)
                        : BranchLandscape.Profile.ground(rolling);
            }
            // Floating islands around a landing pillar; island noise above 0.18 makes land whose
            // underside deepens with the noise.
            case ISLANDS -> {
                double island = recipe.noise(x, z, 61, 0x75);
                if (blend < 1.0) yield BranchLandscape.Profile.ground(floor);
                if (island <= 0.18) yield BranchLandscape.Profile.empty();
                int top = floor + 8 + (int) (broad * 16);
                yield new BranchLandscape.Profile(top, top - 4 - (int) ((island - 0.18) * 60), OPEN_SKY, OPEN_SKY);
            }
        };
    }

    /** The block the terrain puts at y in the column, before features. */
    private BlockState base(Column column, int x, int y, int z) {
        BranchLandscape.Profile ground = column.ground();
        BranchLandscape.Accents accents = column.accents();
        Materials materials = column.materials();
        if (y >= ground.bottom() && y <= ground.top()) {
            if (accents != null && accents.cave() != null && accents.cave().contains(y)) return AIR;
            int depth = ground.top() - y;
            if (depth == 0) return column.waterTop() != NONE ? materials.under : materials.surface;
            return depth <= 3 ? materials.under : stone(materials, x, y, z);
        }
        if (ground.roof() != OPEN_SKY && y >= ground.roof() && y <= ground.roofEnd()) return stone(materials, x, y, z);
        if (accents != null) {
            BranchLandscape.Orb orb = accents.orb();
            if (orb != null && orb.contains(y)) {
                if (orb.kind() == BranchLandscape.OrbKind.HOLLOW) return materials.accent;
                if (orb.kind() == BranchLandscape.OrbKind.GARDEN && y >= orb.high() - 2) {
                    return y == orb.high() ? materials.surface : materials.under;
                }
                return stone(materials, x, y, z);
            }
            // A garden's pond fills the two blocks its flattened top was lowered by.
            if (orb != null && y > orb.high() && y <= orb.pond()) return WATER;
            if (accents.east() != null && accents.east().contains(y)
                    || accents.west() != null && accents.west().contains(y)) return materials.accent;
            if (y > ground.top() && y <= ground.top() + accents.spire()) return materials.accent;
        }
        return y > ground.top() && y <= column.waterTop() ? WATER : AIR;
    }

    /**
     * Stone with scattered ores: 1 in 128 blocks coal, and below y 64 about 1 in 256 iron. STRATA
     * lays a band of the palette's accent every seventh block.
     */
    private BlockState stone(Materials materials, int x, int y, int z) {
        long hash = recipe.hash(x, y, z);
        if ((hash & 127) == 0) return Blocks.COAL_ORE.defaultBlockState();
        if (y < 64 && (hash >>> 7 & 255) == 0) return Blocks.IRON_ORE.defaultBlockState();
        if (terrain == null && recipe.shape() == BranchRecipe.Shape.STRATA && Math.floorMod(y, 7) == 0) {
            return materials.accent;
        }
        return Blocks.STONE.defaultBlockState();
    }

    private BlockState stateAt(int x, int y, int z) {
        return at(column(x, z), features(x, z, x, z), x, y, z);
    }

    /** The terrain block, or where that is air, the first feature block there. */
    private BlockState at(Column column, List<Feature> near, int x, int y, int z) {
        BlockState state = base(column, x, y, z);
        if (!state.isAir()) return state;
        for (Feature feature : near) {
            BlockState part = feature.at(x, y, z);
            if (part != null) return part;
        }
        return state;
    }

    /**
     * Feet height of the column's ground when it is dry and has two blocks of air above, else
     * NONE; features count only when asked, since feature placement itself uses this test.
     */
    private int feet(int x, int z, boolean withFeatures) {
        Column column = column(x, z);
        int top = column.ground().top();
        if (top < LOWEST || column.waterTop() != NONE) return NONE;
        List<Feature> near = withFeatures ? features(x, z, x, z) : List.of();
        return !at(column, near, x, top, z).isAir() && at(column, near, x, top + 1, z).isAir()
                && at(column, near, x, top + 2, z).isAir() ? top + 1 : NONE;
    }

    /**
     * The standing spot nearest (x, z), ring by ring, from nearest blocks away up to radius on
     * either axis.
     */
    private BlockPos landing(int x, int z, int nearest, int radius) {
        for (int ring = nearest; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                // Inner rows only need their two end points; the first and last rows need all.
                int step = Math.abs(dx) == ring ? 1 : Math.max(1, 2 * ring);
                for (int dz = -ring; dz <= ring; dz += step) {
                    int feet = feet(x + dx, z + dz, true);
                    if (feet != NONE) return new BlockPos(x + dx, feet, z + dz);
                }
            }
        }
        return null;
    }

    private Landmarks landmarks() {
        Landmarks found = landmarks;
        if (found == null) {
            // Branches from before terrain keep the landing they were built with.
            BlockPos arrival = terrain == null ? LEGACY_ENTRY : landing(0, 0, 0, ARRIVAL_SEARCH);
            // Visitors arrive facing north, so the exit lies ahead of them. The fallback keeps
            // clear of the arrival, where standing would send a visitor straight back.
            BlockPos exit = arrival == null ? null
                    : landing(arrival.getX(), arrival.getZ() - EXIT_OFFSET, 0, EXIT_SEARCH);
            if (arrival != null && exit == null) {
                exit = landing(arrival.getX(), arrival.getZ(), EXIT_CLEARANCE, EXIT_OFFSET + EXIT_SEARCH);
            }
            found = new Landmarks(arrival, exit);
            landmarks = found;
        }
        return found;
    }

    // --- Decoration -----------------------------------------------------------------------------

    /** The decoration features whose blocks may reach the box from (minX, minZ) to (maxX, maxZ). */
    private List<Feature> features(int minX, int minZ, int maxX, int maxZ) {
        if (decoration == null) return List.of();
        List<Feature> found = new ArrayList<>();
        int cell = decoration.cell;
        for (int cx = Math.floorDiv(minX - 2, cell); cx <= Math.floorDiv(maxX + 2, cell); cx++) {
            for (int cz = Math.floorDiv(minZ - 2, cell); cz <= Math.floorDiv(maxZ + 2, cell); cz++) {
                long hash = recipe.hash(cx, 0x7f + decoration.ordinal(), cz);
                // Half of the cells carry a feature, at a point set by the hash.
                if ((hash & 1) == 0) continue;
                int x = cx * cell + (int) Math.floorMod(hash >>> 8, (long) cell);
                int z = cz * cell + (int) Math.floorMod(hash >>> 24, (long) cell);
                if (x + 2 < minX || x - 2 > maxX || z + 2 < minZ || z - 2 > maxZ
                        || Math.abs(x) < CLEAR_LANDING && Math.abs(z) < CLEAR_LANDING) continue;
                Materials materials = column(x, z).materials();
                if (decoration == Feature.Kind.TREE && materials.log == null) continue;
                int feet = feet(x, z, false);
                if (feet != NONE) found.add(new Feature(decoration, x, feet, z, (int) (hash >>> 40 & 3), materials));
            }
        }
        return found;
    }

    /**
     * One decoration at (x, feet, z); size (0..3) varies its height. Its blocks stay within two
     * blocks sideways and FEATURE_HEIGHT up.
     */
    private record Feature(Kind kind, int x, int feet, int z, int size, Materials materials) {
        /** cell is the spacing of candidate points. */
        private enum Kind {
            TREE(7), RUIN(19), CRYSTAL(11);

            final int cell;

            Kind(int cell) {
                this.cell = cell;
            }
        }

        /** The feature's block at the position, or null where it has none. */
        BlockState at(int px, int py, int pz) {
            int dx = px - x, dy = py - feet, dz = pz - z;
            if (dy < 0) return null;
            return switch (kind) {
                // A trunk of 4 to 7 logs under a leaf crown three layers deep and a small cap.
                case TREE -> {
                    int height = 4 + size;
                    if (dx == 0 && dz == 0 && dy < height) yield materials.log;
                    int spread = dx * dx + dz * dz;
                    yield dy >= height - 2 && dy <= height && spread <= 5 || dy == height + 1 && spread <= 1
                            ? materials.leaves : null;
                }
                // A broken wall three blocks wide along x, stepping down from west to east, its
                // top stones mossy.
                case RUIN -> {
                    int height = 2 + size - (dx + 1);
                    yield dz == 0 && Math.abs(dx) <= 1 && dy < height
                            ? (dy == height - 1 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState()
                            : null;
                }
                // An amethyst spike of 1 to 4 blocks with a cluster on its tip.
                case CRYSTAL -> dx != 0 || dz != 0 || dy > size + 1 ? null
                        : (dy == size + 1 ? Blocks.AMETHYST_CLUSTER : Blocks.AMETHYST_BLOCK).defaultBlockState();
            };
        }
    }

    /**
     * A palette's blocks: ground surface, the three layers under it, the accent of tendrils,
     * spires and hollow orbs, and its trees (no log means no trees). Leaves are persistent so they
     * never decay.
     */
    private record Materials(BlockState surface, BlockState under, BlockState accent, BlockState log, BlockState leaves) {
        static Materials of(BranchRecipe.Palette palette, boolean past) {
            return switch (palette) {
                // Past verdant branches lie in pine taiga and grow spruce; future ones grow oak.
                case VERDANT -> new Materials(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                        Blocks.MOSS_BLOCK.defaultBlockState(),
                        (past ? Blocks.SPRUCE_LOG : Blocks.OAK_LOG).defaultBlockState(),
                        leaves(past ? Blocks.SPRUCE_LEAVES.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState()));
                case VOLCANIC -> new Materials(Blocks.BLACKSTONE.defaultBlockState(), Blocks.BASALT.defaultBlockState(),
                        Blocks.MAGMA_BLOCK.defaultBlockState(), null, null);
                case AMBER -> new Materials(Blocks.RED_SAND.defaultBlockState(), Blocks.TERRACOTTA.defaultBlockState(),
                        Blocks.ORANGE_TERRACOTTA.defaultBlockState(), null, null);
                case GLACIAL -> new Materials(Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.PACKED_ICE.defaultBlockState(),
                        Blocks.BLUE_ICE.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState(),
                        leaves(Blocks.SPRUCE_LEAVES.defaultBlockState()));
                case PRISMATIC -> new Materials(Blocks.MOSS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                        Blocks.AMETHYST_BLOCK.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(),
                        leaves(Blocks.AZALEA_LEAVES.defaultBlockState()));
            };
        }

        private static BlockState leaves(BlockState leaves) {
            return leaves.setValue(LeavesBlock.PERSISTENT, true);
        }
    }
}
