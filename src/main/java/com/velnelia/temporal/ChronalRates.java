/*
 * Works out time-rate multipliers for entities and blocks from three sources, multiplies them and
 * clamps the result to the SHARD_SLOW..SHARD_FAST range. The first source is a per-entity charge
 * attachment, which is saved and synced. The second is per-block marks kept in each server level's
 * saved data and indexed by chunk. The third is in-memory core fields indexed by level and
 * section. Block marks are pushed to clients as tint payloads when they change and again whenever
 * a chunk is sent to a player. register must run first so the attachment type exists and the level
 * and chunk listeners keep BLOCKS filled.
 */
package com.velnelia.temporal;

import com.velnelia.client.ChronalBlockColors;
import com.velnelia.entity.GridBoss;
import com.velnelia.entity.RiftMakerEntity;
import com.velnelia.item.EpochPalette;
import com.velnelia.network.ChronalBlockTintPayload;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.GrowingPlantBodyBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ChronalRates {
  /**
   * The shard rates also bound clamp, and they are the only mark rates read accepts back from
   * disk.
   */
  public static final double SHARD_FAST = 6.0, SHARD_SLOW = 0.1, CORE_FAST = 3.0, CORE_SLOW = 0.2;
  public static final int CORE_RADIUS = 4;
  private static final TagKey<EntityType<?>> BOSSES =
      TagKey.create(
          Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
  private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(
          NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "velnelia");
  private static final Supplier<AttachmentType<Charge>> CHARGE =
      ATTACHMENTS.register(
          "shard_charge",
          () -> AttachmentType.builder(() -> Charge.NONE).serialize(Charge.CODEC).sync(Charge.NETWORK).build());
  /**
   * Maps level to packed section position to core position to core rate. Both client and server
   * levels store cores here, so every access locks on CORES.
   */
  private static final Map<Level, Map<Long, Map<BlockPos, Double>>> CORES = new WeakHashMap<>();
  /**
   * Entries are added on level load, or lazily by markBlock, and dropped on unload.
   */
  private static final Map<ServerLevel, SavedBlockRates> BLOCKS = new WeakHashMap<>();

  private ChronalRates() {}

  /**
   * A charge counts only while game time is below until, so NONE (rate 1, until 0) is never
   * active.
   */
  private record Charge(double rate, long until) {
    private static final Charge NONE = new Charge(1, 0L);
    private static final Codec<Charge> CODEC = RecordCodecBuilder.create(
            i -> i.group(
                    Codec.DOUBLE.fieldOf("rate").forGetter(Charge::rate), Codec.LONG.fieldOf("until").forGetter(Charge::until)).apply(i, Charge::new));
    private static final StreamCodec<RegistryFriendlyByteBuf, Charge> NETWORK = StreamCodec.composite(
            ByteBufCodecs.DOUBLE,
            Charge::rate,
            ByteBufCodecs.VAR_LONG,
            Charge::until,
            Charge::new);
  }

  /**
   * The block id is stored so that a mark stops applying once a different block occupies the
   * position.
   */
  private record Entry(ResourceLocation block, double rate) {}

  private static final class SavedBlockRates extends SavedData {
    private static final Factory<SavedBlockRates> FACTORY =
        new Factory<>(SavedBlockRates::new, SavedBlockRates::read);
    /**
     * Keyed by packed BlockPos. byChunk is a secondary index by packed ChunkPos and must always
     * hold the same positions, because sendBlockMarks and removeBlock rely on it.
     */
    private final Map<Long, Entry> entries = new HashMap<>();
    private final Map<Long, Set<Long>> byChunk = new HashMap<>();

    /**
     * Returns the previous entry so markBlock can detect a no-op. Re-adding an existing position
     * to the chunk set has no effect.
     */
    private Entry put(long pos, Entry entry) {
      byChunk.computeIfAbsent(ChunkPos.asLong(BlockPos.of(pos)), ignored -> new HashSet<>()).add(pos);
      return entries.put(pos, entry);
    }

    private static SavedBlockRates load(ServerLevel level) {
      return level.getDataStorage().computeIfAbsent(FACTORY, "velnelia_block_rates");
    }

    private static SavedBlockRates read(CompoundTag data, HolderLookup.Provider lookup) {
      var values = new SavedBlockRates();
      // Entries with an unparsable id or any rate other than the two shard rates are skipped.
      var list = data.getList("Blocks", Tag.TAG_COMPOUND);
      for (int i = 0; i < list.size(); i++) {
        var entry = list.getCompound(i);
        var id = ResourceLocation.tryParse(entry.getString("Block"));
        var rate = entry.getDouble("Rate");
        if (id != null && (rate == SHARD_FAST || rate == SHARD_SLOW)) {
          values.put(entry.getLong("Pos"), new Entry(id, rate));
        }
      }
      return values;
    }

    @Override
    public CompoundTag save(CompoundTag data, HolderLookup.Provider lookup) {
      var list = new ListTag();
      entries.forEach(
          (pos, entry) -> {
            var tag = new CompoundTag();
            tag.putLong("Pos", pos);
            tag.putString("Block", entry.block().toString());
            tag.putDouble("Rate", entry.rate());
            list.add(tag);
          });
      data.put("Blocks", list);
      return data;
    }
  }

  /**
   * Attachments register on the mod bus. The level and chunk listeners go on the game event bus.
   */
  public static void register(IEventBus modBus, IEventBus events) {
    ATTACHMENTS.register(modBus);
    events.addListener(ChronalRates::sendBlockMarks);
    events.addListener(
        (LevelEvent.Load event) -> {
          if (event.getLevel() instanceof ServerLevel level) BLOCKS.put(level, SavedBlockRates.load(level));
        });
    events.addListener(
        (LevelEvent.Unload event) -> {
          if (event.getLevel() instanceof ServerLevel level) BLOCKS.remove(level);
          synchronized (CORES) {
            CORES.remove(event.getLevel());
          }
        });
  }

  public static boolean boss(Entity entity) {
    return entity instanceof GridBoss || entity instanceof RiftMakerEntity || entity.getType().is(BOSSES) || entity.getType() == EntityType.WITHER || entity.getType() == EntityType.ENDER_DRAGON;
  }

  public static boolean markEntity(Entity entity, double rate, boolean temporary) {
    // A temporary charge lasts 1200 ticks: cast at game time 5000, until becomes 6200 and the rate
    // applies through tick 6199.
    var until = temporary ? entity.level().getGameTime() + 1200L : Long.MAX_VALUE;
    var next = new Charge(rate, until);
    // An identical charge changes nothing and returns false. Recasting a temporary charge at a
    // later tick gives a new until, so it is not identical.
    if (next.equals(entity.getExistingDataOrNull(CHARGE))) return false;
    entity.setData(CHARGE, next);
    TemporalDilationHandler.reset(entity);
    return true;
  }

  /**
   * Records whichever block is there now. computeIfAbsent covers levels whose Load event has not
   * filled BLOCKS yet.
   */
  public static boolean markBlock(ServerLevel level, BlockPos pos, double rate) {
    var block = level.getBlockState(pos).getBlock();
    var saved = BLOCKS.computeIfAbsent(level, SavedBlockRates::load);
    var next = new Entry(BuiltInRegistries.BLOCK.getKey(block), rate);
    // Re-marking with the same block and rate returns false and skips the dirty flag and the
    // packet.
    if (next.equals(saved.put(pos.asLong(), next))) return false;
    saved.setDirty();
    sendTint(level, pos, (byte) palette(rate).id());
    return true;
  }

  public static void removeBlock(ServerLevel level, BlockPos pos) {
    var saved = BLOCKS.get(level);
    // Positions that were never marked return early. Otherwise the byChunk set exists because put
    // keeps it in step with entries.
    if (saved == null || saved.entries.remove(pos.asLong()) == null) return;
    var chunk = ChunkPos.asLong(pos);
    var positions = saved.byChunk.get(chunk);
    positions.remove(pos.asLong());
    if (positions.isEmpty()) saved.byChunk.remove(chunk);
    saved.setDirty();
    // Colour 0 tells tracking clients to drop the tint.
    sendTint(level, pos, (byte) 0);
  }

  private static void sendTint(ServerLevel level, BlockPos pos, byte color) {
    var chunk = new ChunkPos(pos);
    PacketDistributor.sendToPlayersTrackingChunk(
        level, chunk, new ChronalBlockTintPayload(level.dimension().location(), chunk.toLong(), List.of(new ChronalBlockTintPayload.Mark(pos.asLong(), color))));
  }

  /**
   * Replays every mark in a chunk to the player it was just sent to. With 5000 marks this sends
   * one payload of 4096 and one of 904.
   */
  private static void sendBlockMarks(ChunkWatchEvent.Sent event) {
    var level = event.getLevel();
    var saved = BLOCKS.get(level);
    if (saved == null) return;
    var chunk = event.getPos().toLong();
    var positions = saved.byChunk.get(chunk);
    if (positions == null) return;
    // Marks are sent in batches of at most 4096 per payload.
    var batch = new ArrayList<ChronalBlockTintPayload.Mark>(Math.min(4096, positions.size()));
    for (var position : positions) {
      var entry = saved.entries.get(position);
      batch.add(new ChronalBlockTintPayload.Mark(position, (byte) palette(entry.rate()).id()));
      if (batch.size() == 4096) {
        // The batch is copied here because it is cleared and reused. The last batch is never
        // reused, so it is sent as it is.
        PacketDistributor.sendToPlayer(event.getPlayer(), new ChronalBlockTintPayload(level.dimension().location(), chunk, List.copyOf(batch)));
        batch.clear();
      }
    }
    if (!batch.isEmpty()) PacketDistributor.sendToPlayer(event.getPlayer(), new ChronalBlockTintPayload(level.dimension().location(), chunk, batch));
  }

  /**
   * Gives the mark alone, with no cores and no clamp.
   */
  public static double shardRate(ServerLevel level, BlockPos pos) {
    return shardRate(BLOCKS.get(level), pos, level.getBlockState(pos));
  }

  public static double blockRate(ServerLevel level, BlockPos pos) {
    // The product is clamped: a fast shard (6) inside a fast core (3) gives 18, which becomes 6. A
    // slow shard (0.1) inside a slow core (0.2) gives 0.02, which becomes 0.1.
    return clamp(shardRate(BLOCKS.get(level), pos, level.getBlockState(pos)) * coreRate(level, Vec3.atCenterOf(pos), null));
  }

  public static double randomBlockRate(ServerLevel level, BlockPos pos, BlockState state) {
    var saved = BLOCKS.get(level);
    var rate = shardRate(saved, pos, state);
    BlockPos soil = null;
    // For plants, the soil's mark and cores near the soil also apply. For example, unmarked sugar
    // cane on soil marked 6 runs at 6. The column walk is skipped when the level has no marks and
    // no cores.
    if (isPlant(state.getBlock()) && ((saved != null && !saved.entries.isEmpty()) || hasCoreFields(level))) {
      soil = soilBelow(level, pos, state.getBlock());
      if (soil != null) rate *= shardRate(saved, soil, level.getBlockState(soil));
    }
    return clamp(rate * coreRate(level, Vec3.atCenterOf(pos), soil == null ? null : Vec3.atCenterOf(soil)));
  }

  private static boolean isPlant(Block block) {
    return block instanceof BushBlock || block instanceof BonemealableBlock || block instanceof CactusBlock || block instanceof SugarCaneBlock || block instanceof GrowingPlantHeadBlock;
  }

  // Walks down through a plant column to the block the plant grows from.
  private static BlockPos soilBelow(ServerLevel level, BlockPos position, Block plant) {
    // Column plants can stand on stacked copies of themselves, while other plants need soil
    // directly underneath.
    var column =
        plant instanceof CactusBlock
            || plant instanceof SugarCaneBlock
            || plant instanceof BambooStalkBlock
            || plant instanceof GrowingPlantHeadBlock;
    var cursor = position.mutable();
    // The search stops after 32 blocks, so taller columns return no soil.
    for (var depth = 0; depth < 32; depth++) {
      cursor.move(0, -1, 0);
      var state = level.getBlockState(cursor);
      if (state.is(BlockTags.DIRT)
          || state.is(BlockTags.SAND)
          || state.is(Blocks.FARMLAND)
          || state.is(Blocks.SOUL_SAND)) {
        return cursor.immutable();
      }
      // A non-column plant stops at the first block that is not soil. A column continues only
      // through the same block or, for growing-plant heads, their body blocks.
      if (!column
          || (!state.is(plant)
              && !(plant instanceof GrowingPlantHeadBlock && state.getBlock() instanceof GrowingPlantBodyBlock))) {
        return null;
      }
    }
    return null;
  }

  private static double shardRate(SavedBlockRates saved, BlockPos pos, BlockState state) {
    var marked = saved == null ? null : saved.entries.get(pos.asLong());
    // A mark whose block has since been replaced reads as 1.0 but stays stored until removeBlock.
    return marked != null && state.is(BuiltInRegistries.BLOCK.get(marked.block()))
        ? marked.rate()
        : 1.0;
  }

  private static boolean hasCoreFields(Level level) {
    synchronized (CORES) {
      return CORES.containsKey(level);
    }
  }

  public static double entityRate(Level level, Entity entity) {
    // Bosses always run at normal speed, whatever charge or core surrounds them.
    if (boss(entity)) return 1;
    return clamp(personalRate(entity) * coreRate(level, entity.getBoundingBox().getCenter(), null));
  }

  private static double personalRate(Entity entity) {
    var charge = entity.getExistingDataOrNull(CHARGE);
    return charge != null && entity.level().getGameTime() < charge.until() ? charge.rate() : 1.0;
  }

  private static EpochPalette palette(double rate) {
    // A rate of exactly 1 has no palette and returns null.
    return rate > 1 ? EpochPalette.BLUE : rate < 1 ? EpochPalette.GOLD : null;
  }

  public static EpochPalette coreTint(Level level, BlockPos pos) {
    return palette(coreRate(level, Vec3.atCenterOf(pos), null));
  }

  public static EpochPalette entityTint(Entity entity) {
    if (!(entity instanceof Mob) && !(entity instanceof Player)) {
      return null;
    }
    if (boss(entity)) return null;
    var personal = personalRate(entity);
    // A personal charge other than 1 sets the tint on its own, and core fields are consulted only
    // when there is no active charge.
    return palette(
        personal == 1.0
            ? coreRate(entity.level(), entity.getBoundingBox().getCenter(), null)
            : personal);
  }

  public static double clamp(double rate) {
    return Math.clamp(rate, SHARD_SLOW, SHARD_FAST);
  }

  /**
   * Kind 1 stores a slow core, any other non-zero kind a fast one, and 0 is ignored. The position
   * is made immutable because it becomes a map key.
   */
  public static void addCore(Level level, BlockPos pos, int kind) {
    if (level == null || kind == 0) return;
    var rate = kind == 1 ? CORE_SLOW : CORE_FAST;
    var immutable = pos.immutable();
    Double old;
    synchronized (CORES) {
      old =
          CORES.computeIfAbsent(level, ignored -> new HashMap<>())
              .computeIfAbsent(SectionPos.asLong(immutable), ignored -> new HashMap<>())
              .put(immutable, rate);
    }
    // Client colours are refreshed only for a new core or a changed rate.
    if (level.isClientSide && (old == null || old != rate)) {
      ChronalBlockColors.coreChanged(level, immutable);
    }
  }

  public static void removeCore(Level level, BlockPos pos) {
    var changed = false;
    synchronized (CORES) {
      var index = CORES.get(level);
      // Empty buckets and empty level maps are pruned, so hasCoreFields stays false once the last
      // core in a level is gone.
      if (index == null) return;
      var section = SectionPos.asLong(pos);
      var bucket = index.get(section);
      if (bucket != null) {
        changed = bucket.remove(pos) != null;
        if (bucket.isEmpty()) index.remove(section);
      }
      if (index.isEmpty()) CORES.remove(level);
    }
    if (changed && level.isClientSide) {
      ChronalBlockColors.coreChanged(level, pos);
    }
  }

  // Combines the fastest and the slowest core in reach of the position or its root.
  private static double coreRate(Level level, Vec3 position, Vec3 root) {
    synchronized (CORES) {
      var index = CORES.get(level);
      if (index == null) return 1;
      // The box extends down to the root's y so cores near the soil are found. The root comes from
      // a straight downward walk, so it shares the position's x and z.
      var bottom = root == null ? position.y : root.y;
      var min =
          BlockPos.containing(
              position.x - CORE_RADIUS,
              bottom - CORE_RADIUS,
              position.z - CORE_RADIUS);
      var max = BlockPos.containing(position.add(CORE_RADIUS, CORE_RADIUS, CORE_RADIUS));
      // The strongest fast core and the strongest slow core each apply once and are multiplied, so
      // a 3.0 core and a 0.2 core give 0.6, while two 3.0 cores give 3, not 9.
      var fast = 1.0;
      var slow = 1.0;
      // Shifting by 4 turns block coordinates into section coordinates, rounding down for
      // negatives too.
      for (var x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
        for (var y = min.getY() >> 4; y <= max.getY() >> 4; y++) {
          for (var z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
            var bucket = index.get(SectionPos.asLong(x, y, z));
            if (bucket == null) continue;
            for (var core : bucket.entrySet()) {
              var center = Vec3.atCenterOf(core.getKey());
              // Reach is measured from each core's block centre, within CORE_RADIUS squared (16)
              // of either the position or the root.
              if (center.distanceToSqr(position) <= CORE_RADIUS * CORE_RADIUS
                  || root != null && center.distanceToSqr(root) <= CORE_RADIUS * CORE_RADIUS) {
                fast = Math.max(fast, core.getValue());
                slow = Math.min(slow, core.getValue());
              }
            }
          }
        }
      }
      return fast * slow;
    }
  }
}
