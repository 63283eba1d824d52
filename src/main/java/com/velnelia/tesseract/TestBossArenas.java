/*
 * Keeps server-wide saved data that gives each boss gate its own arena room, laid out in a row at
 * a fixed height. roomFor looks up a gate by dimension, position and arena, or assigns it the next
 * free id. room turns an id into a position, and hosts reverses that mapping to check a position
 * against the stored arena. forget drops only the gate, so its id and arena stay reserved. save
 * writes one compound per room and adds the gate location to rooms that still have one; load
 * rebuilds both maps from that list.
 */
package com.velnelia.tesseract;

import com.velnelia.axis.AxisWorld;
import com.velnelia.temporal.box.SchrodingerTrial;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

final class TestBossArenas extends SavedData {
    /**
     * Used with computeIfAbsent, so a fresh empty instance is created the first time the data is
     * requested.
     */
    private static final Factory<TestBossArenas> FACTORY = new Factory<>(
            TestBossArenas::new, TestBossArenas::load);
    private static final int ROOM_Y = 128;
    /**
     * With rooms 64 blocks apart, the last id, 299999, sits 300000 × 64 = 19,200,000 blocks south
     * of home.
     */
    private static final int MAX_ROOMS = 300_000;

    /**
     * Each gate maps to its room id; the key compares dimension, position and arena together.
     */
    private final Map<Gate, Integer> gates = new HashMap<>();
    /**
     * Room id to arena; entries stay after their gate is forgotten, which keeps hosts answering
     * for old rooms.
     */
    private final Map<Integer, GridBossArenas.Arena> rooms = new HashMap<>();
    /**
     * Ids only increase and are never reused, even after forget.
     */
    private int nextRoom;

    private static TestBossArenas of(ServerLevel level) {
        // The data always lives on the overworld, so every source dimension shares one set of
        // rooms.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "velnelia_test_boss_arenas");
    }

    static boolean accepts(ServerLevel source) {
        // A level qualifies only if GridBossArenas reports no isolated arena for it and it is none
        // of the three excluded dimensions.
        return GridBossArenas.isolated(source) == null
                && !source.dimension().equals(GridSpace.DIMENSION)
                && !source.dimension().equals(AxisWorld.LEGACY)
                && !source.dimension().equals(SchrodingerTrial.DIMENSION);
    }

    static BlockPos roomFor(
            ServerLevel source, BlockPos pos, GridBossArenas.Arena arena) {
        var data = of(source);
        var gate = new Gate(source.dimension(), pos.immutable(), arena);
        // A gate that already has a room keeps it, so repeated calls for the same gate return the
        // same position.
        var existing = data.gates.get(gate);
        if (existing != null)
			return room(existing);
        // Returns null once every id is used up; callers must handle that.
        if (data.nextRoom >= MAX_ROOMS)
			return null;
        int id = data.nextRoom++;
        data.gates.put(gate, id);
        data.rooms.put(id, arena);
        data.setDirty();
        return room(id);
    }

    static void forget(
            ServerLevel source, BlockPos pos, GridBossArenas.Arena arena) {
        if (!accepts(source))
			return;
        var data = of(source);
        if (data.gates.remove(new Gate(source.dimension(), pos, arena)) != null)
			data.setDirty();
    }

    static boolean hosts(
            ServerLevel level, BlockPos root, GridBossArenas.Arena arena) {
        // Example: a root 192 blocks south of home, at home's x and y 128, gives z / 64 − 1 = 2,
        // and it matches only if room 2 holds this arena.
        int z = root.getZ() - GridSpace.HOME.getZ();
        return root.getX() == GridSpace.HOME.getX()
                && root.getY() == ROOM_Y
                && z >= 64
                && z % 64 == 0
                && of(level).rooms.get(z / 64 - 1) == arena;
    }

    // Rooms are laid out in a row south of the grid home, 64 blocks apart.
    private static BlockPos room(int id) {
        // Example: id 0 sits 64 blocks south of home, so no room overlaps home itself.
        return GridSpace.HOME.atY(ROOM_Y).south((id + 1) * 64);
    }

    private static TestBossArenas load(CompoundTag tag, HolderLookup.Provider lookup) {
        var data = new TestBossArenas();
        data.nextRoom = tag.getInt("NextRoom");
        var entries = tag.getList("Rooms", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); ++index) {
            var entry = entries.getCompound(index);
            int id = entry.getInt("Id");
            // Only the Past flag is stored, so STASIS comes back as STASIS and every other arena
            // comes back as TACHYON.
            var arena = entry.getBoolean("Past") ? GridBossArenas.Arena.STASIS : GridBossArenas.Arena.TACHYON;
            data.rooms.put(id, arena);
            // A room whose gate was forgotten has no Dimension tag, so only its arena is restored.
            if (!entry.contains("Dimension", Tag.TAG_STRING))
				continue;
            var dimension = ResourceLocation.tryParse(entry.getString("Dimension"));
            // An unparsable dimension string drops that gate, but its room stays reserved.
            if (dimension != null)
				data.gates.put(new Gate(ResourceKey.create(Registries.DIMENSION, dimension),
						BlockPos.of(entry.getLong("Pos")), arena), id);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putInt("NextRoom", nextRoom);
        // Entries are keyed by id so each gate can attach its dimension and position to its room's
        // compound.
        var entries = new HashMap<Integer, CompoundTag>();
        rooms.forEach((id, arena) -> {
            var entry = new CompoundTag();
            entry.putInt("Id", id);
            entry.putBoolean("Past", arena == GridBossArenas.Arena.STASIS);
            entries.put(id, entry);
        });
        gates.forEach((gate, id) -> {
            var entry = entries.get(id);
            entry.putString("Dimension", gate.dimension().location().toString());
            entry.putLong("Pos", gate.pos().asLong());
        });
        var list = new ListTag();
        // The list order follows the HashMap; load reads ids from the entries, not from their
        // positions in the list.
        list.addAll(entries.values());
        tag.put("Rooms", list);
        return tag;
    }

    private record Gate(
            ResourceKey<Level> dimension, BlockPos pos, GridBossArenas.Arena arena) {
    }
}
