/*
 * Keeps one persistent record per branch dimension inside the overworld's saved-data storage,
 * keyed by a dimension id derived from the branch's root position. Callers get the shared instance
 * through of, create or reuse records with discover, and report changes through spawned, echoDied,
 * finishLandingCleanup and updateClock, each of which marks the data dirty so the server writes it
 * again. A record holds the root and gate positions, the generated recipe, the owners that have an
 * echo, pending echo respawns and the branch's stored clocks. load and save mirror each other
 * field by field in NBT.
 */
package com.velnelia.branch;

import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

// Durable facts about player-created branch dimensions.
public final class BranchSave extends SavedData {
    /**
     * Shared by id and branchKey, so every branch dimension path starts with it and branchKey
     * recognises it; changing it changes every branch id.
     */
    public static final String PREFIX = "time_branch/";

    /**
     * Keyed by the id that Entry.key derives from the root, so there is at most one record per
     * root position; load rebuilds these keys from the roots instead of storing them.
     */
    private final Map<ResourceLocation, Entry> entries = new HashMap<>();

    public static final class Entry {
        private final BlockPos root;
        private final BlockPos gate;
        private final BranchRecipe recipe;
        /**
         * Owners whose echo exists in this branch; save writes them under the Clones tag.
         */
        private final Set<UUID> echoes = new HashSet<>();
        /**
         * At most one pending respawn per owner; echoDied keeps the first one and spawned clears
         * it.
         */
        private final Map<UUID, EchoRespawn> respawns = new HashMap<>();
        private boolean cleanedLanding;
        /**
         * time and day are package-private so updateClock and BranchWorlds.open can write and read
         * them; time starts at zero for a new record.
         */
        long time;
        long day;

        private Entry(BlockPos root, BlockPos gate, BranchRecipe recipe) {
            this.root = root.immutable();
            this.gate = gate.immutable();
            this.recipe = recipe;
            // Starting time of day before any clock is stored: 2000 for a past branch, 10500 for a
            // future one; load overwrites it only when a Day tag exists.
            this.day = recipe.past() ? 2000L : 10500L;
        }

        public BlockPos root() {
            return root;
        }

        public BlockPos gate() {
            return gate;
        }

        public BranchRecipe recipe() {
            return recipe;
        }

        public boolean hasEcho(UUID owner) {
            return echoes.contains(owner);
        }

        public int echoCount() {
            return echoes.size();
        }

        public boolean cleanedLanding() {
            return cleanedLanding;
        }

        /**
         * Returns an immutable snapshot, so callers cannot change pending respawns without going
         * through the methods that call setDirty.
         */
        public List<EchoRespawn> respawns() {
            return List.copyOf(respawns.values());
        }

        /**
         * Recomputed from the root on every call; it equals the key the record is stored under in
         * entries.
         */
        public ResourceKey<Level> key() {
            return ResourceKey.create(Registries.DIMENSION, id(root));
        }
    }

    public record EchoRespawn(UUID owner, BlockPos home, long due, CompoundTag data) {
    }

    private static final SavedData.Factory<BranchSave> FACTORY =
            new SavedData.Factory<>(BranchSave::new, BranchSave::load);

    public static BranchSave of(MinecraftServer server) {
        // Loads the data under this name on first use or creates an empty instance, and afterwards
        // returns the same object from the overworld's storage.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "velnelia_time_branches");
    }

    /**
     * Tests the name only, so it is true for any velnelia dimension under PREFIX even when no
     * record exists for it.
     */
    public static boolean branchKey(ResourceKey<Level> key) {
        return key.location().getNamespace().equals("velnelia") &&
                key.location().getPath().startsWith(PREFIX);
    }

    public Entry get(ResourceKey<Level> key) {
        return entries.get(key.location());
    }

    public Entry find(BlockPos root) {
        return entries.get(id(root));
    }

    /**
     * Writes the packed root as an unsigned base-36 number, so a negative packed value never puts
     * a minus sign in the path; BlockPos.ZERO packs to 0 and yields velnelia:time_branch/0.
     */
    private static ResourceLocation id(BlockPos root) {
        return ResourceLocation.fromNamespaceAndPath("velnelia", PREFIX + Long.toUnsignedString(root.asLong(), 36));
    }

    /**
     * The recipe is generated from the world seed and root on every call, even when a record
     * exists; putIfAbsent then keeps the first record, so a later gate is ignored and setDirty
     * runs only when a record is added.
     */
    public Entry discover(BlockPos root, BlockPos gate, long worldSeed) {
        Entry probe = new Entry(root, gate, BranchRecipe.generate(worldSeed, root));
        Entry stored = entries.putIfAbsent(probe.key().location(), probe);
        if (stored != null) {
            return stored;
        }
        setDirty();
        return probe;
    }

    public void spawned(Entry entry, UUID owner) {
        // The compound assignment still evaluates the removal after add returns true, so a spawned
        // owner always loses any pending respawn.
        boolean changed = entry.echoes.add(owner);
        changed |= entry.respawns.remove(owner) != null;
        if (changed) {
            setDirty();
        }
    }

    public boolean echoDied(Entry entry, UUID owner, BlockPos home, long due, CompoundTag data) {
        // An existing pending respawn is left untouched and false is returned, so repeated deaths
        // before a respawn keep the first due time and data; the owner stays in echoes either way.
        if (entry.respawns.putIfAbsent(owner, new EchoRespawn(owner, home.immutable(), due, data)) != null) {
            return false;
        }
        setDirty();
        return true;
    }

    public void finishLandingCleanup(Entry entry) {
        entry.cleanedLanding = true;
        setDirty();
    }

    /**
     * Accepts null because callers pass the result of get, which is null for a loaded branch with
     * no record; every non-null call marks the data dirty.
     */
    void updateClock(Entry entry, long gameTime, long dayTime) {
        if (entry == null) {
            return;
        }
        entry.time = gameTime;
        entry.day = dayTime;
        setDirty();
    }

    private static BranchSave load(CompoundTag tag, HolderLookup.Provider registries) {
        BranchSave save = new BranchSave();
        // The list getter returns an empty list when the tag is missing or holds another type.
        for (Tag value : tag.getList("Worlds", Tag.TAG_COMPOUND)) {
            CompoundTag entryTag = (CompoundTag) value;
            // A record whose recipe fails to decode is dropped without notice, since only a
            // successful result is used.
            BranchRecipe.CODEC.parse(new Dynamic<>(NbtOps.INSTANCE, entryTag.get("Recipe")))
                    .result()
                    .ifPresent(recipe -> {
                        Entry entry = new Entry(BlockPos.of(entryTag.getLong("Root")),
                                BlockPos.of(entryTag.getLong("Gate")),
                                recipe);
                        // Missing numeric and boolean tags read as zero or false.
                        entry.time = entryTag.getLong("Time");
                        if (entryTag.contains("Day")) {
                            entry.day = entryTag.getLong("Day");
                        }
                        entry.cleanedLanding = entryTag.getBoolean("CleanedLanding");
                        for (Tag owner : entryTag.getList("Clones", Tag.TAG_INT_ARRAY)) {
                            entry.echoes.add(NbtUtils.loadUUID(owner));
                        }
                        for (Tag saved : entryTag.getList("EchoRespawns", Tag.TAG_COMPOUND)) {
                            CompoundTag item = (CompoundTag) saved;
                            // Respawn items without an owner are skipped because the owner is the
                            // map key.
                            if (!item.hasUUID("Owner")) {
                                continue;
                            }
                            UUID owner = item.getUUID("Owner");
                            entry.respawns.put(owner, new EchoRespawn(owner,
                                    BlockPos.of(item.getLong("Home")),
                                    item.getLong("Due"),
                                    item.getCompound("Entity")));
                        }
                        save.entries.put(entry.key().location(), entry);
                    });
        }
        return save;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag worlds = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag saved = new CompoundTag();
            saved.putLong("Root", entry.root.asLong());
            saved.putLong("Gate", entry.gate.asLong());
            saved.putLong("Time", entry.time);
            saved.putLong("Day", entry.day);
            saved.putBoolean("CleanedLanding", entry.cleanedLanding);
            // getOrThrow makes a recipe that cannot be encoded throw and fail the save instead of
            // writing a record without it.
            saved.put("Recipe", BranchRecipe.CODEC.encodeStart(NbtOps.INSTANCE, entry.recipe).getOrThrow());
            ListTag clones = new ListTag();
            for (UUID owner : entry.echoes) {
                clones.add(NbtUtils.createUUID(owner));
            }
            // Echo owners go under Clones, the same tag load reads them back from.
            saved.put("Clones", clones);
            ListTag respawns = new ListTag();
            for (EchoRespawn item : entry.respawns.values()) {
                CompoundTag respawnTag = new CompoundTag();
                respawnTag.putUUID("Owner", item.owner());
                respawnTag.putLong("Home", item.home().asLong());
                respawnTag.putLong("Due", item.due());
                respawnTag.put("Entity", item.data());
                respawns.add(respawnTag);
            }
            saved.put("EchoRespawns", respawns);
            worlds.add(saved);
        }
        tag.put("Worlds", worlds);
        return tag;
    }
}
