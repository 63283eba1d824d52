/*
 * Stand-in for Minecraft 1.21.1's Entity, holding only what the mod calls.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/**
 * Plain entity state: id, UUID, level, position and old position, motion, rotation, bounding box
 * from the dimensions, tags, persistent data, attachments, synched data, passengers and removal.
 * No physics: move() shifts the entity by the requested vector without collision.
 */
public abstract class Entity {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    public int tickCount;
    public boolean noPhysics, hurtMarked, hasImpulse;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow, minorHorizontalCollision;
    public float fallDistance;
    public int invulnerableTime;
    /**
     * All of these but onGround and invulnerable are plain fields here, as are the pose and the
     * custom name; the game keeps them in the entity's synched data, so setting them here sends
     * nothing to a client and never calls onSyncedDataUpdated.
     */
    private boolean customNameVisible, onGround, invulnerable, noGravity, invisible, shiftKeyDown, sprinting, swimming;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        // As in the game: the box is made before the synched data exists.
        setPos(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public SynchedEntityData getEntityData() { return entityData; }

    // --- identity ---------------------------------------------------------------
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public MinecraftServer getServer() { return level.getServer(); }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    /**
     * Returns the bare name; the game also applies team formatting, a hover event and the UUID as
     * insertion text.
     */
    public Component getDisplayName() { return getName(); }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    // --- position, motion, rotation ---------------------------------------------
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public int getBlockX() { return Mth.floor(position.x); }
    public int getBlockZ() { return Mth.floor(position.z); }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot);
    }
    public void setOldPosAndRot() {
        xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z;
        yRotO = yRot; xRotO = xRot;
    }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, position.x), Mth.lerp(partial, yo, position.y), Mth.lerp(partial, zo, position.z));
    }

    /** Moves by the given vector, without collision (the stand-in has no physics). */
    public void move(MoverType type, Vec3 movement) {
        setPos(position.add(movement));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 motion) { deltaMovement = deltaMovement.add(motion); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); hasImpulse = true; }
    /** Movement as last seen; the stand-in has no client input, so it is the motion. */
    public Vec3 getKnownMovement() { return deltaMovement; }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getViewYRot(float partial) { return partial == 1.0F ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1.0F ? xRot : Mth.lerp(partial, xRotO, xRot); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD, yaw = -yRot * Mth.DEG_TO_RAD;
        float cosYaw = Mth.cos(yaw), sinYaw = Mth.sin(yaw), cosPitch = Mth.cos(pitch), sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 getForward() { return calculateViewVector(xRot, yRot); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return noGravity ? 0.0 : getDefaultGravity(); }
    /**
     * True for any fluid at the block position, lava included, and checked on each call; the game
     * reports water only, from a flag it updates once per tick from the whole bounding box.
     */
    public boolean isInWater() { return !level.getFluidState(blockPosition()).isEmpty(); }

    // --- size -------------------------------------------------------------------
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return eyeHeight; }
    public double getEyeY() { return position.y + eyeHeight; }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, position.x), Mth.lerp(partial, yo, position.y) + eyeHeight, Mth.lerp(partial, zo, position.z));
    }
    public float getPickRadius() { return 0.0F; }

    // --- flags ------------------------------------------------------------------
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    /** Plays at this entity through the level (which only records sounds). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // No silent check is made here, unlike the game, where a silent entity plays nothing.
        if (sound != null) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    /**
     * Passengers and vehicles count as savable here; the game returns false for a passenger, which
     * it saves inside its vehicle, and for a vehicle whose only passenger is a player.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean isAlliedTo(Entity other) { return false; }
    /** Whether this is, or stands for, the given entity (a part answers for its parent). */
    public boolean is(Entity entity) { return this == entity; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isEffectiveAi() { return !level.isClientSide; }
    public boolean isControlledByLocalInstance() { return isEffectiveAi(); }
    public boolean isChangingDimension() { return false; }

    // --- damage -----------------------------------------------------------------
    public boolean isInvulnerableTo(DamageSource source) {
        // Ignores creative-player sources, fire immunity and fall-damage immunity, which the game
        // also checks here. The hurt below returns true on any hit that is not blocked and leaves
        // hurtMarked alone, while the game's base hurt marks the entity hurt and returns false.
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    /** A plain entity takes no damage; it only reports whether the hit landed. */
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source); }
    public void handleEntityEvent(byte id) {}
    /** Drops the stack as an item entity at this entity's feet. */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }
    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item)); }

    // --- life cycle -------------------------------------------------------------
    /**
     * Per-tick bookkeeping only: timers and riding. As in the game, the level keeps the old position
     * (setOldPosAndRot) and raises tickCount before calling tick().
     */
    public void tick() { baseTick(); }
    public void baseTick() {
        if (invulnerableTime > 0) invulnerableTime--;
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
    }
    public void checkDespawn() {}
    /** Called when a player starts or stops seeing this entity (joins or leaves its level). */
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    /** Marks the entity removed; the level drops removed entities from its lists. */
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        // The entity is dismounted for every reason here; the game calls stopRiding on it only
        // when reason.shouldDestroy() holds, so in the game an entity unloaded with its chunk
        // keeps its vehicle.
        stopRiding();
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /** Undoes removal, for an entity moved between levels. */
    public void unsetRemoved() { removalReason = null; }

    // --- tags, data, attachments ------------------------------------------------
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return attachments.containsKey(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return (T) attachments.get(type.get()); }
    /** Sets the value; a synced type is sent to the client as by syncData. */
    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        T old = (T) attachments.put(type.get(), value);
        syncData(type);
        return old;
    }
    /** Sends a server entity's synced attachment to this process's client: its entity of the same id, in that level, gets a copy. */
    public <T> void syncData(Supplier<AttachmentType<T>> type) {
        ClientLevel client = FMLEnvironment.dist.isClient() && !level.isClientSide ? Minecraft.getInstance().level : null;
        Entity copy = client == null || client.dimension() != level.dimension() ? null : client.getEntity(id);
        if (copy != null && hasData(type))
            type.get().send(getExistingDataOrNull(type), level.registryAccess(), value -> copy.attachments.put(type.get(), value));
    }

    // --- multipart (NeoForge IEntityExtension) ----------------------------------
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }

    // --- riding -----------------------------------------------------------------
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public boolean startRiding(Entity target) {
        // No check here stops a riding loop, such as an entity mounting one that already rides it,
        // and the target never gets to refuse; the game's startRiding rejects both.
        if (target == this || vehicle == target || target.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, target, level, true)).isCanceled()) return false;
        if (vehicle != null) stopRiding();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        Entity old = vehicle;
        if (old == null) return;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false)).isCanceled() && !old.isRemoved()) return;
        vehicle = null;
        old.passengers.remove(this);
    }
    public void ejectPassengers() { for (Entity passenger : getPassengers()) passenger.stopRiding(); }

    // --- network and saving -----------------------------------------------------
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }

    /**
     * The custom name and its visibility, passengers and attachments are not written here, unlike
     * the game's save, so they do not survive saveWithoutId followed by load.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        for (double v : new double[] {position.x, position.y, position.z}) pos.add(DoubleTag.valueOf(v));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        for (double v : new double[] {deltaMovement.x, deltaMovement.y, deltaMovement.z}) motion.add(DoubleTag.valueOf(v));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (invisible) tag.putBoolean("Invisible", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE), motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Motion is taken as stored; the game zeroes any axis whose stored speed exceeds 10.
        setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        setYRot(rotation.getFloat(0));
        setXRot(rotation.getFloat(1));
        // A non-finite stored position is accepted here; the game's load throws
        // IllegalStateException for an invalid position or rotation.
        moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), yRot, xRot);
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        noGravity = tag.getBoolean("NoGravity");
        invisible = tag.getBoolean("Invisible");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
