/*
 * Runs a short timed escape trial: a player is moved into a private room in a separate dimension,
 * loses flight and mana, and must reach the room's exit before the countdown ends. enter saves
 * everything needed to undo the move into one persistent-data compound, builds the room and
 * transfers the player. onPlayerTick drives the countdown and calls finish, which sends the player
 * back and restores that saved state. A failed trial leaves a penalty compound that a later tick
 * turns into damage. The event listeners cancel actions, casts, damage and teleports during the
 * trial, and onClone and onLogin carry the state across respawn and reconnection.
 */
package com.velnelia.temporal.box;

import com.velnelia.mixin.TrialPlayerAccessor;
import com.velnelia.network.SchrodingerRoomPayload;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridLimits;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.util.ChronoSafeTeleport;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.network.SyncManaPacket;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SchrodingerTrial {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("velnelia", "schrodinger_trial"));

    /**
     * Persistent-data keys: TRIAL holds the saved return state while a trial runs, SLOT holds the
     * player's room index for good, and PENALTY holds damage still owed after a failed trial.
     */
    private static final String TRIAL = "velnelia.schrodinger_trial";
    private static final String SLOT = "velnelia.schrodinger_slot";
    private static final String PENALTY = "velnelia.schrodinger_penalty";

    public static final int TRIAL_SECONDS = 5;
    /**
     * 5 seconds at 20 ticks per second gives a 100-tick countdown.
     */
    private static final int TRIAL_TICKS = TRIAL_SECONDS * 20;

    private SchrodingerTrial() {}

    /**
     * Several listeners use HIGHEST priority so that the cancel is already set before
     * lower-priority listeners see the event.
     */
    public static void register(IEventBus events) {
        events.addListener(SchrodingerTrial::onPlayerTick);
        events.addListener(SchrodingerTrial::onClone);
        events.addListener(SchrodingerTrial::onLogin);
        events.addListener(EventPriority.HIGHEST, SchrodingerTrial::onPreCast);
        events.addListener(EventPriority.HIGHEST, SchrodingerTrial::onDamage);
        events.addListener(EventPriority.HIGHEST, SchrodingerTrial::onTeleport);
        events.addListener(EventPriority.HIGHEST, LivingEntityUseItemEvent.Start.class, event -> {
            if (restrictActions(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        // Only mounting is blocked, so a player can still dismount.
        events.addListener(EventPriority.HIGHEST, EntityMountEvent.class, event -> {
            if (event.isMounting() && restrictActions(event.getEntityMounting())) {
                event.setCanceled(true);
            }
        });
        events.addListener(PlayerInteractEvent.RightClickItem.class, event -> {
            if (restrictActions(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        events.addListener(PlayerInteractEvent.RightClickBlock.class, event -> {
            if (restrictActions(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        events.addListener(PlayerInteractEvent.EntityInteractSpecific.class, event -> {
            if (restrictActions(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        events.addListener(PlayerInteractEvent.EntityInteract.class, event -> {
            if (restrictActions(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        events.addListener(PlayerInteractEvent.LeftClickBlock.class, event -> {
            if (restrictActions(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        events.addListener(BlockEvent.BreakEvent.class, event -> {
            if (restrictActions(event.getPlayer())) {
                event.setCanceled(true);
            }
        });
        events.addListener(BlockEvent.EntityPlaceEvent.class, event -> {
            if (restrictActions(event.getEntity())) {
                event.setCanceled(true);
            }
        });
    }

    /**
     * Blocks actions both for players in the trial and for players that SchrodingerTrap.isTrapped
     * reports as trapped.
     */
    private static boolean restrictActions(Entity entity) {
        return isInTrial(entity) || entity instanceof ServerPlayer player && SchrodingerTrap.isTrapped(player);
    }

    /**
     * Needs both the TRIAL tag and presence in the trial dimension, so the protections only start
     * once the player has actually arrived.
     */
    public static boolean isInTrial(Entity entity) {
        return entity instanceof ServerPlayer player
                && player.getPersistentData().contains(TRIAL)
                && player.level().dimension().equals(DIMENSION);
    }

    public static boolean canEnter(ServerPlayer player) {
        return canEnter(player, false);
    }

    /**
     * fromSentinel skips only the grid-dimension check. Entry is refused in creative or spectator
     * mode, during a dimension change, while a trial or unpaid penalty exists, from inside the
     * trial dimension, or when that dimension is not loaded.
     */
    public static boolean canEnter(ServerPlayer player, boolean fromSentinel) {
        return player.gameMode.getGameModeForPlayer() != GameType.CREATIVE
                && !player.isSpectator()
                && (fromSentinel || !GridSpace.insideDimension(player))
                && !player.isChangingDimension()
                && !player.getPersistentData().contains(TRIAL)
                && !player.getPersistentData().contains(PENALTY)
                && !player.level().dimension().equals(DIMENSION)
                && player.server.getLevel(DIMENSION) != null;
    }

    public static void enter(ServerPlayer target, UUID caster, float damage, boolean fromSentinel) {
        var server = target.server;
        var room = server.getLevel(DIMENSION);
        if (!canEnter(target, fromSentinel) || room == null) {
            return;
        }
        CompoundTag playerData = target.getPersistentData();
        // A slot is given once per player and reused for every later trial, so each player always
        // gets the same room origin.
        if (!playerData.contains(SLOT)) {
            RoomSlots slots = server.overworld().getDataStorage()
                    .computeIfAbsent(RoomSlots.FACTORY, "velnelia_schrodinger_slots");
            playerData.putInt(SLOT, slots.allocate());
        }
        BlockPos origin = SchrodingerRoom.origin(playerData.getInt(SLOT));
        // The room is rebuilt on every entry from a fresh seed, and the call returns the exit
        // position the player must reach.
        BlockPos exit = SchrodingerRoom.build(room, origin, RandomSource.create(room.random.nextLong()));
        CompoundTag trial = new CompoundTag();
        // The return position, rotation, mode, flight and mana are recorded before anything about
        // the player is changed.
        trial.putString("Dimension", target.level().dimension().location().toString());
        trial.putDouble("X", target.getX());
        trial.putDouble("Y", target.getY());
        trial.putDouble("Z", target.getZ());
        trial.putFloat("Yaw", target.getYRot());
        trial.putFloat("Pitch", target.getXRot());
        trial.putInt("Mode", target.gameMode.getGameModeForPlayer().getId());
        trial.putBoolean("MayFly", target.getAbilities().mayfly);
        trial.putBoolean("Flying", target.getAbilities().flying);
        trial.putFloat("Mana", MagicData.getPlayerMagicData(target).getMana());
        trial.putLong("Exit", exit.asLong());
        trial.putUUID("Caster", caster);
        trial.putFloat("Damage", damage);
        // GridFace is written only while grid gravity is active, and finish uses its presence to
        // decide whether it can restore the exact spot.
        if (GridGravity.active(target)) {
            trial.putInt("GridFace", GridGravity.down(target).get3DDataValue());
        }
        // The tag is stored before the transfer so that isInTrial holds from the moment the player
        // lands.
        playerData.put(TRIAL, trial);
        // setGameMode returns false when the mode does not change, so a player who is already in
        // adventure mode still passes this check.
        if (!target.setGameMode(GameType.ADVENTURE)
                && target.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
            playerData.remove(TRIAL);
            return;
        }
        // The client is sent the exit position and the flag true before the transfer.
        PacketDistributor.sendToPlayer(target, new SchrodingerRoomPayload(exit, true));
        Vec3 start = Vec3.atBottomCenterOf(SchrodingerRoom.start(origin));
        GridLimits.transfer(target, room, start, 0, 4);
        // If the transfer did not land the player in the room, the tag, the client view and the
        // game mode are all undone.
        if (target.level() != room) {
            playerData.remove(TRIAL);
            PacketDistributor.sendToPlayer(target, new SchrodingerRoomPayload(BlockPos.ZERO, false));
            restoreGameMode(target, trial);
            return;
        }
        // Any cast in progress is cancelled and mana is set to zero so the player cannot bring
        // magic into the room.
        if (MagicData.getPlayerMagicData(target).isCasting()) {
            Utils.serverSideCancelCast(target);
        }
        setMana(target, 0);
        stopFlight(target);
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
        target.playSound(ChronoSounds.TEMPORAL_REWIND.get(), 0.9F, 0.8F);
        target.displayClientMessage(Component.translatable("spell.velnelia.schrodinger_box.enter"), false);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        // A penalty waits while the player is changing dimension or still has spawn
        // invulnerability. The tag is removed before the damage is dealt, so the penalty fires
        // only once.
        if (nbt.contains(PENALTY) && !player.isChangingDimension()
                && ((TrialPlayerAccessor) player).velnelia$getSpawnInvulnerableTime() <= 0) {
            CompoundTag penalty = nbt.getCompound(PENALTY);
            nbt.remove(PENALTY);
            // The source is null when the caster is not an entity in this level, and it is passed
            // on unchanged.
            Entity source = player.serverLevel().getEntity(penalty.getUUID("Caster"));
            SchrodingerTrap.dealDamage(player, source, penalty.getFloat("Damage"));
        }
        if (!nbt.contains(TRIAL)) {
            return;
        }
        CompoundTag trial = nbt.getCompound(TRIAL);
        // Having a tag while outside the trial dimension, or having no Exit, ends the trial as a
        // success, so no penalty is set.
        if (!isInTrial(player) || !trial.contains("Exit")) {
            finish(player, trial, false);
            return;
        }
        stopFlight(player);
        long now = player.level().getGameTime();
        // The countdown starts on the first tick after arrival in the room
        if (!trial.contains("Until")) {
            // The countdown is not started while the player is still being transferred. Until is
            // written into the stored compound, so it persists.
            if (player.isChangingDimension()) {
                return;
            }
            trial.putLong("Until", now + TRIAL_TICKS);
        }
        BlockPos exit = BlockPos.of(trial.getLong("Exit"));
        boolean escaped = SchrodingerRoom.reachedExit(player, exit);
        // Example: arrival at game time 1000 sets Until to 1100; at time 1040 ticks is 60.
        long ticks = trial.getLong("Until") - now;
        // Reaching the exit counts as success, while falling or running out of time counts as
        // failure.
        if (escaped || SchrodingerRoom.hasFallen(player, exit) || ticks <= 0) {
            finish(player, trial, !escaped);
            return;
        }
        // Mana is set to zero on every tick so that regeneration never builds up.
        setMana(player, 0);
        // Shows whole seconds: a ticks value of 100, 80, 60, 40 or 20 displays 5 down to 1, and at
        // 0 the trial finishes before any display.
        if (ticks % 20 == 0) {
            player.displayClientMessage(Component.translatable(
                    "spell.velnelia.schrodinger_box.timer", ticks / 20), true);
        }
    }

    private static void finish(ServerPlayer player, CompoundTag trial, boolean failed) {
        // Resolves the saved dimension and loads the chunk at the saved position, so that the
        // collision and safe-position checks see real blocks.
        var level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(trial.getString("Dimension"))));
        Vec3 original = new Vec3(trial.getDouble("X"), trial.getDouble("Y"), trial.getDouble("Z"));
        if (level != null) {
            level.getChunk(BlockPos.containing(original));
        }
        Direction originalGravity = trial.contains("GridFace")
                ? Direction.from3DDataValue(trial.getInt("GridFace"))
                : null;
        // The point at half the player's height above the saved position is tested against the
        // grid cell that contains it.
        Vec3 center = original.add(0, player.getBbHeight() / 2F, 0);
        BlockPos column = GridSpace.center(BlockPos.containing(center));
        // Return to the exact spot and gravity face when it is still valid inside the tesseract grid
        boolean inside = level != null && originalGravity != null
                && level.dimension().equals(GridSpace.DIMENSION)
                && GridSpace.layout(column).contains(center.subtract(Vec3.atCenterOf(column)))
                && level.noCollision(player, GridGravity.boundsAt(player, center, originalGravity));
        Vec3 destination;
        if (inside) {
            destination = original;
        } else {
            // Otherwise a safe position near the saved one is searched for. A missing level or a
            // failed search falls back to the overworld spawn.
            destination = level == null
                    ? null
                    : ChronoSafeTeleport.findSafePosition(level, original);
        }

        if (destination == null) {
            level = player.server.overworld();
            destination = Vec3.atBottomCenterOf(level.getSharedSpawnPos());
        }
        // TRIAL is removed before the move so that isInTrial is already false. The finally block
        // puts the tag back if the player did not reach the target level, even when teleportTo
        // throws.
        if (isInTrial(player)) {
            CompoundTag nbt = player.getPersistentData();
            nbt.remove(TRIAL);
            try {
                player.teleportTo(level, destination.x, destination.y, destination.z, Set.of(),
                        trial.getFloat("Yaw"), trial.getFloat("Pitch"));
            } finally {
                if (player.level() != level) {
                    nbt.put(TRIAL, trial);
                }
            }
            // The player is still in the trial dimension with the tag intact, so the next tick
            // calls finish again.
            if (player.level() != level) {
                return;
            }
        }
        // Also clears the tag on the path where the player was already outside the trial.
        player.getPersistentData().remove(TRIAL);
        restoreGameMode(player, trial);
        // The saved gravity face is restored only when the exact saved spot was reused.
        if (inside) {
            GridGravity.portalFace(player, column, originalGravity);
        }
        // Mana goes back to the amount the player had on entry.
        setMana(player, trial.getFloat("Mana"));
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.playSound(ChronoSounds.TEMPORAL_RELEASE.get(), 0.9F, 1.25F);
        player.displayClientMessage(Component.translatable(failed
                ? "spell.velnelia.schrodinger_box.failed"
                : "spell.velnelia.schrodinger_box.escaped"), true);

        // The penalty keeps the caster and damage, and onPlayerTick applies it once spawn
        // invulnerability has ended.
        if (failed) {
            CompoundTag penalty = new CompoundTag();
            penalty.putUUID("Caster", trial.getUUID("Caster"));
            penalty.putFloat("Damage", trial.getFloat("Damage"));
            player.getPersistentData().put(PENALTY, penalty);
        }
    }

    /**
     * Clears both flying and mayfly, and sends the abilities update only when one of them was set.
     */
    private static void stopFlight(ServerPlayer player) {
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        Abilities abilities = player.getAbilities();
        if (abilities.flying || abilities.mayfly) {
            abilities.flying = false;
            abilities.mayfly = false;
            player.onUpdateAbilities();
        }
    }

    /**
     * Flight is applied after the game mode because changing the mode resets abilities to that
     * mode's defaults; when MayFly is false those defaults stay.
     */
    private static void restoreGameMode(ServerPlayer player, CompoundTag trial) {
        player.setGameMode(GameType.byId(trial.getInt("Mode")));
        if (trial.getBoolean("MayFly")) {
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = trial.getBoolean("Flying");
            player.onUpdateAbilities();
        }
    }

    /**
     * Sends a sync packet only when the value changes, which avoids a packet on every tick while
     * mana stays at zero.
     */
    private static void setMana(ServerPlayer player, float amount) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        if (magic.getMana() != amount) {
            magic.setMana(amount);
            PacketDistributor.sendToPlayer(player, new SyncManaPacket(magic));
        }
    }

    private static void onPreCast(SpellPreCastEvent event) {
        if (restrictActions(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * A player in the trial takes no damage from any source.
     */
    private static void onDamage(LivingIncomingDamageEvent event) {
        if (isInTrial(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static void onTeleport(EntityTeleportEvent event) {
        if (isInTrial(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Copies SLOT and a copy of TRIAL to the new player entity, so the room index and the return
     * state survive a respawn.
     */
    private static void onClone(PlayerEvent.Clone event) {
        CompoundTag source = event.getOriginal().getPersistentData();
        CompoundTag target = event.getEntity().getPersistentData();
        if (source.contains(SLOT)) {
            target.putInt(SLOT, source.getInt(SLOT));
        }
        if (source.contains(TRIAL)) {
            target.put(TRIAL, source.getCompound(TRIAL).copy());
        }
    }

    /**
     * After reconnecting inside the trial, the client is sent the exit again, with the flag false
     * instead of the true that enter sends.
     */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isInTrial(player)) {
            CompoundTag trial = player.getPersistentData().getCompound(TRIAL);
            if (trial.contains("Exit")) {
                PacketDistributor.sendToPlayer(player,
                        new SchrodingerRoomPayload(BlockPos.of(trial.getLong("Exit")), false));
            }
        }
    }

    /**
     * Stored in the overworld data storage, it hands out room indices 0, 1, 2 and so on. The
     * counter only grows.
     */
    private static final class RoomSlots extends SavedData {
        private static final Factory<RoomSlots> FACTORY = new Factory<>(RoomSlots::new, RoomSlots::load);
        private int nextSlot;

        /**
         * A missing NextSlot reads as 0.
         */
        private static RoomSlots load(CompoundTag nbt, HolderLookup.Provider registries) {
            RoomSlots data = new RoomSlots();
            data.nextSlot = nbt.getInt("NextSlot");
            return data;
        }

        /**
         * setDirty marks the new counter value to be saved.
         */
        private int allocate() {
            int slot = nextSlot++;
            setDirty();
            return slot;
        }

        @Override
        public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
            nbt.putInt("NextSlot", nextSlot);
            return nbt;
        }
    }
}
