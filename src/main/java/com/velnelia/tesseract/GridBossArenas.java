/*
 * Manages the boss arenas: fixed-geometry chambers for three bosses, one in the grid dimension and
 * two in their own dimensions, plus per-root copies found by a seeded hash. Entry runs through
 * use(), which picks a room, then enter(), which prepares and builds the room, finds a safe
 * foothold with arrival(), teleports with transfer(), records the room root in the player's
 * persistent data and spawns the boss. After that, tickPlayer() reads that root once a second to
 * rebuild the room, pull strays back inside and respawn or deduplicate bosses, and leave() or
 * leaveTestArena() clear it again. Event listeners protect arena blocks from breaking, placing,
 * explosions, fluids and pistons, and veto boss joins that do not belong to a known, undefeated
 * room. Locate subcommands reuse the same site hash to search for the nearest arena root.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.GridBoss;
import com.velnelia.registry.ChronoEntityTypeRegistry;

import io.redspace.ironsspellbooks.entity.spells.EarthquakeAoe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

public final class GridBossArenas {
    /**
     * Y of every arena column; at() rejects any point more than 23 blocks above or below it before
     * testing shapes.
     */
    private static final int CHAMBER_Y = 96;
    /**
     * Persistent-data keys on the player. IN_ARENA and PRIMEVAL_ROOM are only read and removed
     * here; ARENA_ROOT is written by enter() and removed on a successful leave; TEST_RETURN holds
     * a Dimension/X/Y/Z compound for test-arena exits.
     */
    private static final String IN_ARENA = "velnelia.boss_arena";
    private static final String PRIMEVAL_ROOM = "velnelia.primeval_room";
    private static final String ARENA_ROOT = "velnelia.boss_arena_root";
    private static final String TEST_RETURN = "velnelia.test_arena_return";
    /**
     * Nine low bits must all be zero, so an eligible root hosts an arena with odds of 1 in 512.
     */
    private static final int SITE_CHANCE_MASK = 0x1ff;
    /**
     * Declaration order matters: at() returns the first arena whose shape contains the point.
     */
    private static final List<Arena> ARENAS = List.of(Arena.values());

    private GridBossArenas() {
    }

    /**
     * Each constant's geometry is fixed at class initialisation from an epoch number: epoch 1
     * stays in the grid dimension, and any other epoch gets its own dimension and a column 64
     * blocks per epoch away from x = 8.
     */
    public enum Arena {
        EYE("living_tesseract", 1, 10, 10, 10),
        STASIS("primeval", -48, 19, 19, 22),
        TACHYON("forthcoming", 48, 14, 11, 6);

        private final String name;
        private final BlockPos entry;
        private final BlockPos center;
        private final GridLayout layout;
        private final ResourceKey<Level> dimension;

        Arena(String name, int epoch, int xRadius, int zRadius, int halfHeight) {
            this.name = name;
            // For names other than the epoch-1 arena, the dimension key is
            // velnelia:<name>_arena, e.g. velnelia:primeval_arena for STASIS.
            dimension = epoch == 1
                    ? GridSpace.DIMENSION
                    : ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("velnelia", name + "_arena"));
            // Worked columns: EYE x = 8 + 64 = 72, STASIS x = 8 - 3072 = -3064, TACHYON x = 8 +
            // 3072 = 3080, all at y 96 and HOME's z.
            var column = new BlockPos(8 + epoch * 64, CHAMBER_Y, GridSpace.HOME.getZ());
            // EYE enters at HOME's height in its own column; the others scan the column for a node
            // that hands off to the western route.
            entry = epoch == 1 ? column.atY(GridSpace.HOME.getY()) : connectedNode(column);
            // EYE and STASIS (negative epoch) sit 32 blocks south of their column; TACHYON's
            // center is the column point itself.
            center = epoch == 1 || epoch < 0 ? column.south(32) : column;
            layout = GridLayout.arena(xRadius, zRadius, halfHeight);
        }

        public String id() {
            return name;
        }

        public String titleKey() {
            return "entity.velnelia." + name;
        }

        public BlockPos entry() {
            return entry;
        }

        public BlockPos center() {
            return center;
        }

        public GridLayout layout() {
            return layout;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        /**
         * Standing height on the floor: center Y plus the floor layer offset from the layout, plus
         * one to reach the top face of that layer.
         */
        public double floorTop() {
            return center.getY() + layout.surface(Direction.DOWN) + 1;
        }

        public Vec3 middle() {
            return Vec3.atCenterOf(center);
        }

        /**
         * Floor-level block three blocks in from the north wall; for EYE (zRadius 10) that is z
         * offset -7 from center.
         */
        public BlockPos exit() {
            return center.offset(0, layout.surface(Direction.DOWN) + 1, 3 - layout.zRadius());
        }

        /**
         * Block-inclusive box around the whole shell; the +1 on the upper corner turns the last
         * block coordinate into the box's exclusive edge.
         */
        public AABB bounds() {
            return new AABB(
                    Vec3.atLowerCornerOf(center.offset(
                            -layout.xRadius(),
                            layout.surface(Direction.DOWN),
                            -layout.zRadius())),
                    Vec3.atLowerCornerOf(center.offset(
                            layout.xRadius() + 1,
                            layout.ceiling() + 1,
                            layout.zRadius() + 1)));
        }

        public boolean contains(Vec3 point) {
            // STASIS uses the PrimevalArena room shape; the others test the layout against the
            // offset from the block-center middle, not the block corner.
            return this == STASIS
                    ? new PrimevalArena(center).contains(point)
                    : layout.contains(point.subtract(middle()));
        }

        /**
         * The wall block at offset s has its inner face at s - 0.5 from the block-center middle,
         * so inward = 0 lands on that face and larger values move toward the middle.
         */
        public Vec3 onFace(Direction face, double inward) {
            return middle().relative(face, Math.abs(layout.surface(face)) - 0.5 - inward);
        }

        /**
         * Indices 0 and 1 sit six blocks west and east, one south; any other index, negative
         * included, sits six blocks south. All are 0.04 above the floor so they rest just on it.
         */
        public Vec3 seal(int index) {
            return switch (index) {
                case 0 -> new Vec3(middle().x - 6, floorTop() + 0.04, middle().z + 1.0);
                case 1 -> new Vec3(middle().x + 6, floorTop() + 0.04, middle().z + 1.0);
                default -> new Vec3(middle().x, floorTop() + 0.04, middle().z + 6.0);
            };
        }

        /**
         * Keeps x and z at least margin inside the walls and forces y onto the floor. Example: EYE
         * middle x 72.5, xRadius 10, margin 2 clamps x into [64.5, 80.5].
         */
        public Vec3 clampFloor(Vec3 point, double margin) {
            var c = middle();
            return new Vec3(
                    Math.clamp(point.x, c.x - layout.xRadius() + margin, c.x + layout.xRadius() - margin),
                    floorTop(),
                    Math.clamp(point.z, c.z - layout.zRadius() + margin, c.z + layout.zRadius() - margin));
        }

        // First node in the column whose route also runs horizontally to the western neighbour.
        private static BlockPos connectedNode(BlockPos column) {
            // Sixteen candidate nodes from -448 to 512 in 64-block steps; a throw here happens
            // inside an enum constructor and so fails initialisation of the whole enum.
            for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
                var node = column.atY(y);
                if (GridRoutePlan.horizontal(node) && GridRoutePlan.horizontal(node.west(64))) {
                    return node;
                }
            }
            throw new IllegalStateException("No route handoff for " + column);
        }

        /**
         * Registry suppliers are resolved on each call, so this must only run after entity types
         * are registered.
         */
        EntityType<GridBoss> type() {
            return switch (this) {
                case EYE -> ChronoEntityTypeRegistry.LIVING_TESSERACT.get();
                case STASIS -> ChronoEntityTypeRegistry.PRIMEVAL.get();
                case TACHYON -> ChronoEntityTypeRegistry.FORTHCOMING.get();
            };
        }
    }

    /**
     * Only checks the three fixed arena positions; per-root copies elsewhere are found through
     * contains(arena, root, point) instead.
     */
    public static Arena at(Vec3 point) {
        if (Math.abs(point.y - CHAMBER_Y) > 23) {
            return null;
        }
        for (var arena : ARENAS) {
            if (arena.contains(point)) {
                return arena;
            }
        }
        return null;
    }

    /**
     * In the TACHYON dimension the room around the point's block decides; elsewhere a Primeval
     * room lookup wins before the fixed-position check.
     */
    static Arena at(Level level, Vec3 point) {
        if (isolated(level) == Arena.TACHYON) {
            return ForthcomingArena.at(BlockPos.containing(point)).contains(point) ? Arena.TACHYON : null;
        }
        return PrimevalArena.at(level, point) != null ? Arena.STASIS : at(point);
    }

    /**
     * EYE lives in the grid dimension, so this never returns it; null means an ordinary level.
     */
    public static Arena isolated(Level level) {
        if (level.dimension().equals(Arena.STASIS.dimension())) {
            return Arena.STASIS;
        }
        return level.dimension().equals(Arena.TACHYON.dimension()) ? Arena.TACHYON : null;
    }

    /**
     * An EYE boss belongs anywhere inside the grid dimension, while the others must be in the
     * dimension matching their own arena.
     */
    public static boolean hosts(GridBoss boss) {
        return boss.arena() == Arena.EYE
                ? GridSpace.insideDimension(boss)
                : isolated(boss.level()) == boss.arena();
    }

    static Arena site(ServerLevel grid, BlockPos root) {
        return site(grid.getSeed(), root);
    }

    /**
     * Deterministic for a given seed and root, so nearest() and use() can recompute the same
     * answer later without stored state. Roots within 1000 blocks of x = 0, without an interior,
     * or already claimed as eye-room candidates are never arenas.
     */
    static Arena site(long seed, BlockPos root) {
        if (Math.abs(root.getX()) < 1000
                || !GridSpace.hasInterior(root)
                || GridEyeRooms.candidate(seed, root)) {
            return null;
        }
        // Seeded hash of the root; only roots whose low nine bits are zero host an arena.
        long hash = root.asLong() ^ seed;
        hash += 3086127634183359121L;
        hash = (hash ^ (hash >>> 30)) * 0xBF58476D1CE4E5B9L;
        hash = (hash ^ (hash >>> 27)) * 0x94D049BB133111EBL;
        if (((hash ^ (hash >>> 31)) & SITE_CHANCE_MASK) != 0) {
            return null;
        }
        // West of the origin the arena is STASIS, east of it TACHYON, so the 1000-block gap
        // separates the two kinds.
        return root.getX() < 0 ? Arena.STASIS : Arena.TACHYON;
    }

    /**
     * Searches a 129 by 129 grid of columns 64 blocks apart, each with 16 roots, for the seeded
     * site closest to origin; null when none lies inside the world border.
     */
    static BlockPos nearest(ServerLevel grid, BlockPos origin, Arena arena) {
        var start = GridSpace.center(origin);
        // The search's x origin is pulled out to the first cell past the ±1000 boundary when the
        // player stands nearer the middle, so the scan covers the arena's own side.
        int edge = GridSpace.center(new BlockPos(arena == Arena.STASIS ? -1000 : 1000, 0, 0)).getX();
        int xStart = arena == Arena.STASIS ? Math.min(edge, start.getX()) : Math.max(edge, start.getX());
        BlockPos best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (int dx = -64; dx <= 64; dx++) {
            for (int dz = -64; dz <= 64; dz++) {
                int x = xStart + dx * 64;
                // Drops columns still on the wrong side of ±1000, which site() would reject
                // anyway.
                if (arena == Arena.STASIS ? x > -1000 : x < 1000) {
                    continue;
                }
                var column = new BlockPos(x, 0, start.getZ() + dz * 64);
                if (!grid.getWorldBorder().isWithinBounds(column)) {
                    continue;
                }
                for (int y = GridSpace.FIRST_CENTER_Y; y <= GridSpace.LAST_CENTER_Y; y += GridSpace.PERIOD) {
                    var root = column.atY(y);
                    // The cheap distance test comes before hashing; because only strictly closer
                    // roots replace best, ties keep the first one found.
                    if (root.distSqr(origin) >= distance || site(grid, root) != arena) {
                        continue;
                    }
                    best = root;
                    distance = root.distSqr(origin);
                }
            }
        }
        return best;
    }

    /**
     * Exact match only: a center one block off or at another height returns null.
     */
    static Arena atCenter(BlockPos center) {
        if (center.getY() != CHAMBER_Y) {
            return null;
        }
        for (var arena : ARENAS) {
            if (arena.center.equals(center)) {
                return arena;
            }
        }
        return null;
    }

    /**
     * Inside a fixed arena everything orbits the arena center; elsewhere the grid cell center of
     * the point's block is used.
     */
    static BlockPos gravityCenter(Vec3 point) {
        var arena = at(point);
        return arena != null ? arena.center : GridSpace.center(BlockPos.containing(point));
    }

    public static void register(IEventBus bus) {
        bus.addListener(GridBossArenas::registerLocate);
        // Lowest priority so this runs after other listeners have had their say. In the STASIS
        // dimension, boss earthquakes are re-centred on the room floor with a fixed radius, and
        // boss spells and projectiles are handed to the boss for tracking.
        bus.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, event -> {
            if (!(event.getLevel() instanceof ServerLevel level) || isolated(level) != Arena.STASIS) {
                return;
            }
            var entity = event.getEntity();
            if (entity instanceof EarthquakeAoe quake
                    && quake.getOwner() instanceof GridBoss boss
                    && boss.arena() == Arena.STASIS) {
                var room = boss.primevalRoom();
                quake.setPos(room.middle().x, room.floorTop() + 0.05, room.middle().z);
                quake.setRadius(19.4F);
                boss.trackPrimevalSpellEntity(entity);
                return;
            }
            if (entity instanceof Projectile projectile
                    && projectile.getOwner() instanceof GridBoss boss
                    && boss.arena() == Arena.STASIS) {
                boss.trackPrimevalSpellEntity(entity);
            }
        });
        // Vetoes boss joins in the isolated dimensions unless the boss matches the dimension, its
        // room is a test room or a seeded site, its center is inside the combat area and the room
        // is undefeated. A second live boss is refused only on a fresh spawn; ones loaded from
        // disk pass and are thinned by reconcile(), and mirages are exempt.
        bus.addListener(EntityJoinLevelEvent.class, event -> {
            var arena = isolated(event.getLevel());
            if (arena == null || !(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            if (!(event.getEntity() instanceof GridBoss boss)) {
                return;
            }
            var root = boss.roomCenter();
            var grid = level.getServer().getLevel(GridSpace.DIMENSION);
            // && binds tighter than ||, so the null check on the grid only guards the site() call.
            boolean knownRoom = TestBossArenas.hosts(level, root, arena)
                    || grid != null && site(grid, root) == arena;
            if (boss.arena() != arena
                    || !knownRoom
                    || !boss.containsCombatant(boss.getBoundingBox().getCenter())
                    || defeated(level, arena, root)
                    || (!boss.oracleMirage()
                    && !event.loadedFromDisk()
                    && !bosses(level, arena, root).isEmpty())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(BlockEvent.BreakEvent.class, event -> {
            // protectedBlock() already checks whether the level is managed.
            if (event.getLevel() instanceof ServerLevel level
                    && protectedBlock(level, event.getPos())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(BlockEvent.EntityPlaceEvent.class, event -> {
            if (!(event.getLevel() instanceof ServerLevel level) || !managed(level)) {
                return;
            }
            // Creative players may place blocks anywhere, including inside arenas.
            if (event.getEntity() instanceof ServerPlayer player && player.isCreative()) {
                return;
            }
            // Multi-block placements such as beds are refused if any one of the replaced positions
            // is protected.
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                if (multi.getReplacedBlockSnapshots().stream().anyMatch(snapshot ->
                        protectedBlock(level, snapshot.getPos()))) {
                    event.setCanceled(true);
                }
            } else if (protectedBlock(level, event.getPos())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(ExplosionEvent.Detonate.class, event -> {
            if (event.getLevel() instanceof ServerLevel level && managed(level)) {
                // Only protected positions are dropped from the blast list, so the rest of the
                // explosion still breaks blocks.
                event.getAffectedBlocks().removeIf(pos -> protectedBlock(level, pos));
            }
        });
        bus.addListener(BlockEvent.FluidPlaceBlockEvent.class, event -> {
            if (event.getLevel() instanceof ServerLevel level
                    && protectedBlock(level, event.getPos())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(PistonEvent.Pre.class, event -> {
            if (!(event.getLevel() instanceof ServerLevel level) || !managed(level)) {
                return;
            }
            // The piston itself and the block in front of its face are checked before the moved
            // structure is worked out.
            if (protectedBlock(level, event.getPos()) || protectedBlock(level, event.getFaceOffsetPos())) {
                event.setCanceled(true);
                return;
            }
            var movement = event.getStructureHelper();
            // When the moving structure cannot be resolved, nothing further is checked here.
            if (movement == null || !movement.resolve()) {
                return;
            }
            // Cancels if anything protected would be destroyed, pushed, or pushed into.
            if (movement.getToDestroy().stream().anyMatch(pos -> protectedBlock(level, pos))
                    || movement.getToPush().stream().anyMatch(pos -> protectedBlock(level, pos)
                    || protectedBlock(level, pos.relative(movement.getPushDirection())))) {
                event.setCanceled(true);
            }
        });
    }

    /**
     * Only the two isolated arena dimensions and the grid dimension are subject to protection.
     */
    private static boolean managed(Level level) {
        return isolated(level) != null || level.dimension().equals(GridSpace.DIMENSION);
    }

    /**
     * Every block in an isolated arena dimension is protected; in the grid only fixed-arena
     * blocks, eye-room glass and gate blocks are. hasChunkAt is tested before reading the block so
     * the check never loads a chunk.
     */
    public static boolean protectedBlock(ServerLevel level, BlockPos pos) {
        return managed(level)
                && (isolated(level) != null
                || at(Vec3.atCenterOf(pos)) != null
                || GridEyeRooms.protectedGlass(level, pos)
                || level.hasChunkAt(pos)
                && level.getBlockState(pos).getBlock() instanceof GridBossGate);
    }

    /**
     * Adds velnelia subtargets under locate structure, one per arena plus time_branch and
     * rift_maker, all needing permission level 2.
     */
    private static void registerLocate(RegisterCommandsEvent event) {
        var structures = Commands.literal("structure");
        for (var arena : ARENAS) {
            structures.then(Commands.literal("velnelia:" + arena.id())
                    .executes(ctx -> locate(ctx.getSource(), arena)));
        }
        structures.then(Commands.literal("velnelia:time_branch")
                .executes(ctx -> locateBranch(ctx.getSource())));
        structures.then(Commands.literal("velnelia:rift_maker").executes(ctx -> {
            var source = ctx.getSource();
            // Picks the living rift maker in the caller's level that is closest by squared
            // distance to the command source.
            var near = source.getLevel()
                    .getEntities(ChronoEntityTypeRegistry.RIFT_MAKER.get(), boss ->
                        boss.isAlive())
                    .stream()
                    .min(Comparator.comparingDouble(boss -> boss.distanceToSqr(source.getPosition())));
            if (near.isEmpty()) {
                source.sendFailure(Component.translatable("grid_boss.velnelia.locate_rift_missing"));
                return 0;
            }
            return found(source, "entity.velnelia.rift_maker",
                    near.get().blockPosition(), false);
        }));
        event.getDispatcher().register(Commands.literal("locate")
                .requires(source -> source.hasPermission(2))
                .then(structures));
    }

    /**
     * Only works from the grid dimension, where branch roots are tracked.
     */
    private static int locateBranch(CommandSourceStack source) {
        var level = source.getLevel();
        if (!level.dimension().equals(GridSpace.DIMENSION)) {
            source.sendFailure(Component.translatable(
                    "branch.velnelia.locate_dimension"));
            return 0;
        }
        BlockPos root = GridDepthRooms.of(level)
                .nearestBranch(level, BlockPos.containing(source.getPosition()));
        if (root == null) {
            source.sendFailure(Component.translatable(
                    "branch.velnelia.locate_missing"));
            return 0;
        }
        return found(source, "branch.velnelia.locate_name", root, false);
    }

    private static int locate(CommandSourceStack source, Arena arena) {
        var level = source.getLevel();
        if (!level.dimension().equals(GridSpace.DIMENSION)) {
            source.sendFailure(Component.translatable(
                    "grid_boss.velnelia.locate_dimension"));
            return 0;
        }
        var origin = BlockPos.containing(source.getPosition());
        // EYE rooms have their own search; the other two use the seeded site search here.
        BlockPos root = switch (arena) {
            case EYE -> GridEyeRooms.nearest(level, origin);
            case STASIS, TACHYON -> nearest(level, origin, arena);
        };
        if (root == null || !level.getWorldBorder().isWithinBounds(root)) {
            source.sendFailure(Component.translatable(
                    "grid_boss.velnelia.locate_missing", Component.translatable(arena.titleKey())));
            return 0;
        }
        return found(source, arena.titleKey(), root, false);
    }

    /**
     * Sends a clickable coordinate link that suggests a /tp command; the command result is the
     * distance truncated to whole blocks, so a 7.9-block distance returns 7.
     */
    private static int found(CommandSourceStack source, String name, BlockPos pos, boolean gate) {
        String coords = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        MutableComponent link = Component.literal("[" + coords + "]")
                .withStyle(style -> style.withClickEvent(
                        new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tp @s " + coords)));
        int distance = (int) Math.sqrt(pos.distSqr(BlockPos.containing(source.getPosition())));
        String key = gate ? "grid_boss.velnelia.locate_gate"
                : "grid_boss.velnelia.locate_position";
        source.sendSuccess(() -> Component.translatable(key, Component.translatable(name), link, distance), false);
        return distance;
    }

    /**
     * Returns true while the player is in an isolated arena dimension or was just rescued, false
     * otherwise. Outside those dimensions it only clears old arena tags, rescuing a player found
     * within 4 blocks of their old room.
     */
    static boolean tickPlayer(ServerPlayer player) {
        var level = player.serverLevel();
        var arena = isolated(level);
        var data = player.getPersistentData();
        if (arena == null) {
            if (data.contains(IN_ARENA)) {
                String old = data.getString(IN_ARENA);
                var previous = data.contains(PRIMEVAL_ROOM)
                        ? BlockPos.of(data.getLong(PRIMEVAL_ROOM)) : null;
                data.remove(IN_ARENA);
                data.remove(PRIMEVAL_ROOM);
                if (old.equals(Arena.STASIS.id()) && previous != null) {
                    var room = new PrimevalArena(previous);
                    if (room.bounds().inflate(4).contains(player.position())) {
                        GridTravel.rescue(player, room.entry());
                        return true;
                    }
                } else if (old.equals(Arena.TACHYON.id())
                        && Arena.TACHYON.bounds().inflate(4).contains(player.position())) {
                    GridTravel.rescue(player, Arena.TACHYON.entry());
                    return true;
                }
            }
            return false;
        }
        // Without a recorded root nothing is enforced, but the player still counts as in an arena.
        if (!data.contains(ARENA_ROOT)) {
            return true;
        }
        var root = BlockPos.of(data.getLong(ARENA_ROOT));
        // The heavy work below runs once every 20 ticks per player.
        if (player.tickCount % 20 != 0) {
            return true;
        }
        if (arena == Arena.TACHYON) {
            var room = new ForthcomingArena(root);
            // A room with a surface is rebuilt in place; otherwise the full prepare() loads chunks
            // and builds it first. Until that succeeds nothing else happens this pass.
            boolean ready = room.hasSurface(level)
                    ? room.build(level)
                    : prepare(level, arena, root);
            if (!ready) {
                return true;
            }
            // While undefeated and the player is inside the legacy bounds, live bosses for this
            // root are re-placed into the arena and duplicates are reduced to one.
            if (room.legacyBounds().contains(player.position()) && !room.defeated(level)) {
                for (var boss : level.getEntitiesOfClass(GridBoss.class, room.legacyBounds(), mob ->
                        mob.arena() == arena && mob.roomCenter().equals(root) && mob.isAlive()
                                && !mob.oracleMirage())) {
                    boss.placeInIsolatedArena(root);
                }
                reconcile(level, arena, root);
            }
        }
        // Non-creative players who drift outside the room are sent back to the arrival foothold;
        // if no foothold is free they stay where they are until the next pass.
        if (!contains(arena, root, player.getBoundingBox().getCenter()) && !player.isCreative()) {
            var start = arrival(level, arena, root, player);
            if (start != null) {
                transfer(player, level, start);
            }
        }
        if (arena == Arena.STASIS) {
            var room = new PrimevalArena(root);
            // A STASIS room that fails to build skips victory handling and spawning for this pass.
            if (!room.build(level)) {
                return true;
            }
            finishInterruptedVictory(level, room);
        }
        spawn(level, arena, root);
        return true;
    }

    /**
     * Returns true when the gate use was handled, even if only a message was shown. Inside an
     * arena it is an exit gate; outside the grid it may be a test-arena entrance; inside the grid
     * it must be the gate node of a depth-1 room on a seeded site.
     */
    public static boolean use(ServerPlayer player, BlockPos gate) {
        var level = player.serverLevel();
        var arena = isolated(level);
        if (arena != null) {
            // TACHYON rooms are found from the gate's surrounding Forthcoming room; STASIS rooms
            // from the gate's grid cell center.
            var root = arena == Arena.TACHYON
                    ? ForthcomingArena.at(gate).center()
                    : GridSpace.center(gate);
            if (arena == Arena.STASIS) {
                var room = new PrimevalArena(root);
                if (!gate.equals(room.activeVictoryExit(level))) {
                    return false;
                }
            } else {
                if (!gate.equals(new ForthcomingArena(root).victoryExit())) {
                    return false;
                }
                // Creative players bypass the lock; everyone else needs the room defeated first.
                if (!player.isCreative() && !defeated(level, arena, root)) {
                    player.displayClientMessage(Component.translatable(
                            "grid_boss.velnelia.primeval.locked"), true);
                    return true;
                }
            }
            // Test rooms send the player back to the position saved on entry; seeded rooms lead
            // back into the grid.
            return TestBossArenas.hosts(level, root, arena)
                    ? leaveTestArena(player)
                    : leave(player, root);
        }
        if (!GridSpace.insideDimension(player)) {
            if (TestBossArenas.accepts(level)
                    && level.getBlockState(gate).getBlock() instanceof GridBossGate entrance
                    && entrance.arena() != Arena.EYE) {
                if (level.getDifficulty() == Difficulty.PEACEFUL) {
                    player.displayClientMessage(Component.translatable(
                            "grid_boss.velnelia.difficulty"), true);
                    return true;
                }
                var root = TestBossArenas.roomFor(level, gate, entrance.arena());
                // Saved return point for leaveTestArena(): the dimension id and the player's exact
                // position.
                var back = new CompoundTag();
                back.putString("Dimension", level.dimension().location().toString());
                back.putDouble("X", player.getX());
                back.putDouble("Y", player.getY());
                back.putDouble("Z", player.getZ());
                return enter(player, entrance.arena(), root, back);
            }
            return false;
        }
        var room = GridDepthRooms.of(level).find(GridSpace.center(gate));
        // The clicked block must be the very node of a depth-1 room, and its block must be the
        // right gate for the arena that the seed puts at the route root.
        if (room != null
                && room.depth() == 1
                && gate.equals(room.node())) {
            var root = room.route().root;
            arena = site(level, root);
            if (arena != null
                    && level.getBlockState(gate).is(entranceBlock(arena))) {
                return enter(player, arena, root, null);
            }
        }
        return false;
    }

    /**
     * Both gate blocks are registered as GridBossGate.
     */
    static GridBossGate entranceBlock(Arena arena) {
        return (arena == Arena.STASIS
                ? GridBlocks.PRIMEVAL_GATE
                : GridBlocks.FORTHCOMING_GATE).get();
    }

    /**
     * Starts loading the arena's chunks ahead of entry, only for gate blocks of non-EYE arenas
     * whose area fits inside the border.
     */
    static void warmEntrance(ServerLevel grid, GridDepthRooms.Room room) {
        if (!(grid.getBlockState(room.node()).getBlock() instanceof GridBossGate gate)
                || gate.arena() == Arena.EYE) {
            return;
        }
        var arena = gate.arena();
        var level = grid.getServer().getLevel(arena.dimension());
        var area = bounds(arena, room.route().root);
        if (level == null || !level.getWorldBorder().isWithinBounds(area)) {
            return;
        }
        // The cast binds before the shift; maxX and maxZ are exclusive edges, so subtracting 1
        // keeps the last chunk from being one too far.
        int minX = (int) area.minX >> 4;
        int maxX = (int) (area.maxX - 1) >> 4;
        int minZ = (int) area.minZ >> 4;
        int maxZ = (int) (area.maxZ - 1) >> 4;
        for (int x = minX; x <= maxX; x += 5) {
            for (int z = minZ; z <= maxZ; z += 5) {
                // One ticket per 5 by 5 group of chunks, at offset 2 clamped to the last chunk.
                // Example: chunks 0 to 11 give groups at 0, 5 and 10 and tickets at 2, 7 and 11.
                var ticket = new BlockPos(Math.min(x + 2, maxX) << 4, 0, Math.min(z + 2, maxZ) << 4);
                GridDepthRooms.warm(level, ticket);
            }
        }
    }

    /**
     * The order matters: build the room, check difficulty, find a foothold, then teleport, and
     * only after a successful teleport record the root and spawn the boss.
     */
    private static boolean enter(ServerPlayer player, Arena arena, BlockPos root, CompoundTag testReturn) {
        var level = player.getServer().getLevel(arena.dimension());
        if (level == null || root == null || !prepare(level, arena, root)) {
            player.displayClientMessage(Component.translatable("grid_boss.velnelia.obstructed"), true);
            return true;
        }
        // Peaceful players may still visit a room whose boss is already defeated.
        if (level.getDifficulty() == Difficulty.PEACEFUL && !defeated(level, arena, root)) {
            player.displayClientMessage(Component.translatable(
                    "grid_boss.velnelia.difficulty"), true);
            return true;
        }
        var feet = arrival(level, arena, root, player);
        if (feet == null) {
            return true;
        }
        GridPortalTravel.leave(player);
        if (transfer(player, level, feet)) {
            // A grid entry clears any TEST_RETURN left from an earlier test-arena visit.
            player.getPersistentData().putLong(ARENA_ROOT, root.asLong());
            if (testReturn != null) {
                player.getPersistentData().put(TEST_RETURN, testReturn);
            } else {
                player.getPersistentData().remove(TEST_RETURN);
            }
            spawn(level, arena, root);
        }
        return true;
    }

    /**
     * Fails if the room's box crosses the world border. Otherwise every chunk in the box is loaded
     * before building, so the build sees real blocks.
     */
    private static boolean prepare(ServerLevel level, Arena arena, BlockPos root) {
        var area = bounds(arena, root);
        if (!level.getWorldBorder().isWithinBounds(area)) {
            return false;
        }
        for (int x = (int) area.minX >> 4; x <= (int) (area.maxX - 1) >> 4; x++) {
            for (int z = (int) area.minZ >> 4; z <= (int) (area.maxZ - 1) >> 4; z++) {
                level.getChunk(x, z);
            }
        }
        if (arena == Arena.TACHYON) {
            return new ForthcomingArena(root).build(level);
        }
        if (arena == Arena.STASIS) {
            var room = new PrimevalArena(root);
            if (!room.build(level)) {
                return false;
            }
            finishInterruptedVictory(level, room);
            return true;
        }
        return ensureChamber(level, arena, root);
    }

    /**
     * Completes a STASIS victory that was defeated but not finished, but only once no dying boss
     * for this room is still inside its bounds.
     */
    private static void finishInterruptedVictory(ServerLevel level, PrimevalArena room) {
        if (!room.defeated(level) || room.victoryComplete(level)) {
            return;
        }
        if (level.getEntitiesOfClass(GridBoss.class, room.bounds(),
                boss -> boss.arena() == Arena.STASIS
                        && boss.roomCenter().equals(room.center())
                        && boss.isDeadOrDying()).isEmpty()) {
            room.finishVictory(level);
        }
    }

    private static void spawn(ServerLevel level, Arena arena, BlockPos root) {
        // For TACHYON, the chunk tested for loaded entities is the room's own position rather than
        // the root.
        var position = arena == Arena.TACHYON ? new ForthcomingArena(root).position() : root;
        // No spawn on Peaceful, after defeat, while the chunk's entities are not loaded, or while
        // a live boss for this room already exists.
        if (level.getDifficulty() == Difficulty.PEACEFUL
                || defeated(level, arena, root)
                || !level.areEntitiesLoaded(ChunkPos.asLong(position))
                || !bosses(level, arena, root).isEmpty()) {
            return;
        }
        var boss = arena.type().create(level);
        if (boss != null) {
            boss.placeInIsolatedArena(root);
            level.addFreshEntity(boss);
        }
    }

    /**
     * Only live, non-mirage bosses of this arena and root inside the room bounds are counted.
     */
    private static List<GridBoss> bosses(ServerLevel level, Arena arena, BlockPos root) {
        return level.getEntitiesOfClass(GridBoss.class, bounds(arena, root), boss ->
                boss.arena() == arena && boss.roomCenter().equals(root) && boss.isAlive()
                        && !boss.oracleMirage());
    }

    /**
     * Keeps the boss with the least health, ties broken by the lowest entity id; with healths 120
     * and 80 the 80 one stays and the other is discarded.
     */
    public static void reconcile(ServerLevel level, Arena arena, BlockPos root) {
        var bosses = bosses(level, arena, root);
        if (bosses.size() < 2) {
            return;
        }
        var primary = bosses.stream().min(Comparator
                .comparingDouble(LivingEntity::getHealth)
                .thenComparingInt(Entity::getId))
                .orElseThrow();
        for (var boss : bosses) {
            if (boss != primary) {
                boss.discardArenaDuplicate();
            }
        }
    }

    public static AABB bounds(Arena arena, BlockPos root) {
        return switch (arena) {
            // EYE copies keep the fixed arena's box, shifted by the offset from its fixed center
            // to this root.
            case EYE -> arena.bounds().move(Vec3.atLowerCornerOf(root.subtract(arena.center())));
            case STASIS -> new PrimevalArena(root).bounds();
            case TACHYON -> new ForthcomingArena(root).bounds();
        };
    }

    public static boolean contains(Arena arena, BlockPos root, Vec3 point) {
        return switch (arena) {
            // EYE containment is measured from the block center of the root, matching how the
            // fixed arena measures from its middle.
            case EYE -> arena.layout().contains(point.subtract(Vec3.atCenterOf(root)));
            case STASIS -> new PrimevalArena(root).contains(point);
            case TACHYON -> new ForthcomingArena(root).contains(point);
        };
    }

    private static boolean defeated(ServerLevel level, Arena arena, BlockPos root) {
        return arena == Arena.STASIS
                ? new PrimevalArena(root).defeated(level)
                : new ForthcomingArena(root).defeated(level);
    }

    /**
     * EYE's exit keeps the same offset from root that the fixed exit has from the fixed center.
     */
    private static BlockPos exit(Arena arena, BlockPos root) {
        return switch (arena) {
            case EYE -> root.offset(arena.exit().subtract(arena.center()));
            case STASIS -> new PrimevalArena(root).exit();
            case TACHYON -> new ForthcomingArena(root).exit();
        };
    }

    /**
     * Tries four footholds: two blocks south of the exit, then two east, two west, and three south
     * of the exit, returning the first where the player fits with solid ground below, or null.
     */
    private static Vec3 arrival(
            ServerLevel level,
            Arena arena,
            BlockPos root,
            ServerPlayer player) {
        if (arena == Arena.TACHYON) {
            var forthcoming = new ForthcomingArena(root);
            var start = forthcoming.exit().south(2);
            // Once the victory is ready, each candidate is moved to the matching victory footing.
            boolean books = forthcoming.victoryReady(level);
            return List.of(
                            start,
                            start.east(2),
                            start.west(2),
                            start.south())
                    .stream()
                    .map(pos -> books ? forthcoming.victoryFooting(pos) : pos)
                    .map(Vec3::atBottomCenterOf)
                    .filter(point -> safeArrival(player, level, point))
                    .findFirst()
                    .orElse(null);
        }
        var room = arena == Arena.STASIS ? new PrimevalArena(root) : null;
        var victoryGate = room == null ? null : room.activeVictoryExit(level);
        // Footholds are moved onto the victory footing only when the open victory gate is the
        // room's main victory exit.
        boolean dunes = room != null && room.victoryExit().equals(victoryGate);
        var start = (victoryGate != null ? victoryGate : exit(arena, root)).south(2);
        return List.of(
                        start,
                        start.east(2),
                        start.west(2),
                        start.south())
                .stream()
                .map(pos -> dunes ? room.victoryFooting(pos) : pos)
                .map(Vec3::atBottomCenterOf)
                .filter(point -> safeArrival(player, level, point))
                .findFirst()
                .orElse(null);
    }

    /**
     * Always returns true. The player lands beside the depth-1 node of the room's route when that
     * route is ready; otherwise the fallback spot is the root cell, or HOME when the root has no
     * interior.
     */
    private static boolean leave(ServerPlayer player, BlockPos root) {
        var grid = player.getServer().getLevel(GridSpace.DIMENSION);
        if (grid == null) {
            return true;
        }
        var depths = GridDepthRooms.of(grid);
        var outer = depths.find(root);
        if (outer != null && outer.route().ready) {
            var room = outer.atDepth(1);
            var node = room.node();
            // Subtraction binds before >>, so this covers the chunks from 8 blocks below to 8
            // blocks above the node coordinate.
            for (int x = node.getX() - 8 >> 4; x <= node.getX() + 8 >> 4; x++) {
                for (int z = node.getZ() - 8 >> 4; z <= node.getZ() + 8 >> 4; z++) {
                    grid.getChunk(x, z);
                }
            }
            for (int x : new int[]{0, 4, -4, 7, -7}) {
                for (int z : new int[]{4, -4, 7, -7}) {
                    // Candidates are 7 blocks below the node in rings out to 7 blocks, lifted
                    // 0.012 so the feet start just above the floor surface.
                    var feet = Vec3.atBottomCenterOf(node.offset(x, -7, z)).add(0, 0.012, 0);
                    if (safeArrival(player, grid, feet) && transfer(player, grid, feet)) {
                        GridTravel.remember(player, node);
                        GridGravity.portalFace(player, node, Direction.DOWN);
                        GridGravity.snapCamera(player);
                        player.getPersistentData().remove(ARENA_ROOT);
                        return true;
                    }
                }
            }
        }
        // ARENA_ROOT is removed only if the fallback teleport succeeds; otherwise the player keeps
        // the root and remains bound to the arena.
        var fallback = GridSpace.hasInterior(root) ? root : GridSpace.HOME;
        grid.getChunk(fallback);
        if (transfer(player, grid, Vec3.atBottomCenterOf(fallback.offset(0, -7, 4)))) {
            GridTravel.rescue(player, fallback);
            player.getPersistentData().remove(ARENA_ROOT);
        }
        return true;
    }

    /**
     * A missing, unparseable or no longer accepted dimension skips straight to the overworld spawn
     * fallback.
     */
    private static boolean leaveTestArena(ServerPlayer player) {
        var data = player.getPersistentData();
        var back = data.getCompound(TEST_RETURN);
        var id = ResourceLocation.tryParse(back.getString("Dimension"));
        var server = player.serverLevel().getServer();
        var source = id == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (source != null && TestBossArenas.accepts(source)) {
            var feet = new Vec3(back.getDouble("X"), back.getDouble("Y"), back.getDouble("Z"));
            if (returnToTestSource(player, source, feet)) {
                return true;
            }
            // Try nearby spots when the saved position is blocked.
            for (BlockPos offset : BlockPos.withinManhattan(BlockPos.ZERO, 3, 4, 3)) {
                if (returnToTestSource(player, source, feet.add(offset.getX(), offset.getY(), offset.getZ()))) {
                    return true;
                }
            }
        }
        var overworld = server.overworld();
        var spawn = overworld.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                overworld.getSharedSpawnPos());
        // The last resort's result is ignored, so the use still counts as handled even if this
        // teleport fails.
        returnToTestSource(player, overworld, Vec3.atBottomCenterOf(spawn));
        return true;
    }

    /**
     * Both arena keys are cleared only when the border check, the fit test and the teleport all
     * succeed.
     */
    private static boolean returnToTestSource(
            ServerPlayer player, ServerLevel level, Vec3 feet) {
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(feet))
                || !safeArrival(player, level, feet)
                || !transfer(player, level, feet)) {
            return false;
        }
        player.getPersistentData().remove(ARENA_ROOT);
        player.getPersistentData().remove(TEST_RETURN);
        return true;
    }

    private static boolean transfer(ServerPlayer player, ServerLevel level, Vec3 feet) {
        // The gravity flip is cleared before the move, so it is gone even if the transfer then
        // fails.
        GridGravity.clearFlip(player);
        if (!GridLimits.transfer(player, level, feet, 0.0F, 0.0F)) {
            return false;
        }
        // After arrival the position sync, velocity and fall distance are reset, and hurtMarked
        // makes the server resend the zeroed motion to the client.
        player.connection.resetPosition();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();
        GridTravel.clearTransit(player);
        GridTravel.resetMovementSample(player);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        return true;
    }

    // Standing space must be free, with something solid just below the feet.
    private static boolean safeArrival(ServerPlayer player, ServerLevel level, Vec3 feet) {
        // Probing 0.1 below the standing box detects ground without requiring the feet to touch it
        // exactly.
        var body = player.getDimensions(Pose.STANDING).makeBoundingBox(feet);
        return level.noCollision(player, body)
                && !level.noCollision(player, body.move(0.0, -0.1, 0.0));
    }

    /**
     * One pending block write, collected during the scan so nothing is placed until the whole box
     * has been checked.
     */
    private record Placement(BlockPos position, BlockState state) {
    }

    /**
     * A gate already at the exit marks the chamber as built. Any non-air block that differs from
     * the planned shell aborts before anything is placed; the gate is placed last, so it appears
     * only after a full build.
     */
    private static boolean ensureChamber(ServerLevel level, Arena arena, BlockPos root) {
        var layout = arena.layout;
        var exit = exit(arena, root);
        if (level.getBlockState(exit).is(GridBlocks.BOSS_GATE.get())) {
            return true;
        }
        var additions = new ArrayList<Placement>();
        int floor = layout.surface(Direction.DOWN);
        int ceiling = layout.ceiling();
        for (int x = -layout.xRadius(); x <= layout.xRadius(); x++) {
            for (int y = floor; y <= ceiling; y++) {
                for (int z = -layout.zRadius(); z <= layout.zRadius(); z++) {
                    var point = root.offset(x, y, z);
                    BlockState expected = shell(arena, x, y, z);
                    BlockState existing = level.getBlockState(point);
                    if (existing.equals(expected)) {
                        continue;
                    }
                    if (!existing.isAir()) {
                        return false;
                    }
                    if (!expected.isAir()) {
                        additions.add(new Placement(point, expected));
                    }
                }
            }
        }
        for (var change : additions) {
            // UPDATE_ALL updates neighbours and sends the change to clients.
            level.setBlock(change.position, change.state, Block.UPDATE_ALL);
        }
        return level.setBlockAndUpdate(exit, GridBlocks.BOSS_GATE.get().defaultBlockState());
    }

    /**
     * Counts how many axes sit on a wall. Zero means the interior is air, and two or more means an
     * edge or corner gets the arena's boundary block; for example x = xRadius on the floor layer
     * counts 2. Plain faces get glass, except the TACHYON floor.
     */
    private static BlockState shell(Arena arena, int x, int y, int z) {
        var layout = arena.layout;
        boolean onX = Math.abs(x) == layout.xRadius();
        boolean onZ = Math.abs(z) == layout.zRadius();
        boolean onY = y == layout.surface(Direction.DOWN) || y == layout.ceiling();
        int edges = (onX ? 1 : 0) + (onY ? 1 : 0) + (onZ ? 1 : 0);
        if (edges == 0) {
            return Blocks.AIR.defaultBlockState();
        }
        if (edges >= 2) {
            return (arena == Arena.TACHYON
                    ? GridBlocks.TACHYON_BOUNDARY
                    : GridBlocks.STASIS_BOUNDARY)
                    .get().defaultBlockState();
        }
        if (arena == Arena.TACHYON && y == layout.surface(Direction.DOWN)) {
            // Floor stripes run at |z| of 3 or 9 and at |x| of 7, and are laid in oxidized cut
            // copper; the rest of the floor is polished deepslate.
            boolean stripe = Math.abs(z) == 3 || Math.abs(z) == 9 || Math.abs(x) == 7;
            return (stripe
                    ? Blocks.OXIDIZED_CUT_COPPER
                    : Blocks.POLISHED_DEEPSLATE)
                    .defaultBlockState();
        }
        return GridBlocks.PRIMEVAL_GLASS.get().defaultBlockState().setValue(PrimevalTile.MASK, 1);
    }
}
