/*
 * A stationary, gravity-free entity opened in front of a player that lives for 100 ticks, measured
 * from the game time stored when it opened. A melee hit by a player on the cut starts a strike
 * from where their aim meets it. That strike walks along the look direction one chunk column at a
 * time, damaging each living entity it passes once, until a block, an unloaded chunk, or the
 * distance cap stops it. The facing and opening time are synced entity data, so clients can read
 * the cut's orientation and age. Block lookups during the strike go through a view of only loaded
 * chunks.
 */
package com.velnelia.entity;

import com.velnelia.network.RapierTrailPayload;
import com.velnelia.registry.ChronoEntityTypeRegistry;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A rapier's cut in space that stays open for five seconds and carries strikes through it. */
public final class SpatialCutEntity extends Entity {
    /** Lifetime in ticks (five seconds). */
    public static final int DURATION = 100;

    /** Maximum distance a strike through the cut travels. */
    private static final double WORLD_DIAMETER = 120_000_000.0;

    /** Height of the cut's center above its position. */
    public static final double HALF_HEIGHT = 0.88;

    /** Damage type dealt by strikes through the cut. */
    public static final ResourceKey<DamageType> RIFT_HIT = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("velnelia", "spatial_cut"));

    /**
     * Facing of the cut, taken from the opener's look vector; it defaults to +Z and also serves as
     * the plane normal for strikes.
     */
    private static final EntityDataAccessor<Vector3f> FORWARD =
            SynchedEntityData.defineId(SpatialCutEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Game time when the cut opened; age, lifetime, and pickability all derive from it.
     */
    private static final EntityDataAccessor<Long> OPENED =
            SynchedEntityData.defineId(SpatialCutEntity.class, EntityDataSerializers.LONG);

    public SpatialCutEntity(EntityType<? extends SpatialCutEntity> type, Level level) {
        super(type, level);
        // The entity neither collides nor falls, so it stays where it opened.
        noPhysics = true;
        setNoGravity(true);
    }

    /** The point in front of the eye where a cut opens; null when blocks leave too little room. */
    public static Vec3 anchor(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Looks 2.15 blocks ahead. A block hit pulls the point back 0.23, and anything closer than
        // 1.05 is refused. A wall 1.2 away gives 0.97 and null; open air gives the full 2.15.
        BlockHitResult block = player.level().clip(new ClipContext(
                eye, eye.add(look.scale(2.15)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        double distance = eye.distanceTo(block.getLocation()) -
                (block.getType() == HitResult.Type.BLOCK ? 0.23 : 0.0);
        return distance >= 1.05 ? eye.add(look.scale(distance)) : null;
    }

    /** Opens the rip — but only where there is genuine space in front of the wielder. */
    public static boolean open(ServerPlayer owner) {
        Vec3 at = anchor(owner);
        if (at == null) return false;
        ServerLevel level = owner.serverLevel();
        SpatialCutEntity cut = ChronoEntityTypeRegistry.SPATIAL_CUT.get().create(level);
        if (cut == null) return false;
        // The position sits HALF_HEIGHT below the anchor so center() lands exactly on it.
        cut.setPos(at.x, at.y - HALF_HEIGHT, at.z);
        cut.entityData.set(FORWARD, owner.getLookAngle().toVector3f());
        cut.entityData.set(OPENED, level.getGameTime());
        // If the level refuses the entity, no sound plays and the call reports failure.
        if (!level.addFreshEntity(cut)) return false;
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.85F, 0.78F);
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FORWARD, new Vector3f(0.0F, 0.0F, 1.0F)).define(OPENED, 0L);
    }

    public Vec3 center() {
        return position().add(0.0, HALF_HEIGHT, 0.0);
    }

    public Vec3 forward() {
        // Normalized because the synced vector is taken as set and the plane math below assumes
        // unit length.
        return new Vec3(entityData.get(FORWARD)).normalize();
    }

    public long age() {
        return level().getGameTime() - entityData.get(OPENED);
    }

    @Override
    public boolean isPickable() {
        // Only a live cut younger than 100 ticks can be picked or attacked.
        return !isRemoved() && age() < DURATION;
    }

    @Override
    public boolean isAttackable() {
        return isPickable();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server removes an expired cut.
        if (!level().isClientSide && age() >= DURATION) discard();
    }

    /**
     * Where the striker's aim meets the cut within interaction reach, preferring the point on the
     * cut's plane; null when the aim misses the cut or a block is in the way.
     */
    private Vec3 strikeOrigin(ServerPlayer striker, Vec3 look) {
        Vec3 eye = striker.getEyePosition();
        double reach = striker.entityInteractionRange();
        // Hits are accepted anywhere in the bounding box widened by the pick radius.
        AABB slab = getBoundingBox().inflate(getPickRadius());
        // An eye already inside the box starts there; otherwise the aim ray up to interaction
        // reach is clipped against the box.
        Vec3 through = slab.contains(eye)
                ? eye : slab.clip(eye, eye.add(look.scale(reach))).orElse(null);
        if (through == null) return null;
        // A block between the eye and the cut stops the strike.
        if (level().clip(new ClipContext(eye, through, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, striker)).getType() == HitResult.Type.BLOCK)
            return null;
        // Prefers the point where the aim crosses the cut's plane: distance = ((center − eye) ·
        // normal) / (look · normal). An eye 2 blocks from the plane, looking with a dot of 0.5,
        // gives 4. Near-parallel aims, negative distances, and distances past reach keep the box
        // entry point.
        Vec3 normal = forward();
        double toward = look.dot(normal);
        if (Math.abs(toward) < 1.0e-5) return through;
        double distance = center().subtract(eye).dot(normal) / toward;
        if (distance < 0.0 || distance > reach) return through;
        Vec3 onPlane = eye.add(look.scale(distance));
        // The plane point is used only if it lies in the box and no block separates it from the
        // entry point.
        return slab.contains(onPlane) && level().clip(new ClipContext(through, onPlane,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, striker)).getType()
                != HitResult.Type.BLOCK ? onPlane : through;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!(level() instanceof ServerLevel level)) return false;
        // Only a direct melee player attack by a server player on a live cut counts. The !(amount
        // > 0) test also rejects NaN.
        if (!(source.getEntity() instanceof ServerPlayer striker) || source.getDirectEntity() != striker
                || !source.is(DamageTypes.PLAYER_ATTACK) || !isPickable()
                || !(amount > 0.0F) || !Float.isFinite(amount)) return false;

        // A melee hit on the cut is carried on along the striker's aim through loaded chunks.
        Vec3 look = striker.getLookAngle(), start = strikeOrigin(striker, look);
        if (start == null) return false;

        // The strike's direct source is the cut and its cause is the striker, using the cut's own
        // damage type.
        DamageSource thrust = new DamageSource(level.registryAccess().registryOrThrow(
                        Registries.DAMAGE_TYPE).getHolderOrThrow(RIFT_HIT), this, striker);
        Vec3 end = strikeLoadedChunks(level, striker, start, look, thrust, amount);
        RapierTrailPayload.cut(level, striker, start, end);
        level.playSound(null, start.x, start.y, start.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.64F, 1.8F);
        // True reports the hit as taken even when the strike damages nothing.
        return true;
    }

    /**
     * A continuous ray walked one 16-block chunk column at a time, damaging living entities it
     * passes until a block, an unloaded chunk or the maximum distance stops it. Returns the end.
     */
    private Vec3 strikeLoadedChunks(ServerLevel level, ServerPlayer striker, Vec3 start, Vec3 look,
            DamageSource source, float amount) {
        // The struck set keeps an entity from being hurt twice when neighboring segments' search
        // boxes overlap it.
        LoadedTerrain columns = new LoadedTerrain(level);
        HashSet<LivingEntity> struck = new HashSet<>();
        // Pick the starting column from a point just ahead, so a start on a chunk border
        // lands in the column the ray enters.
        Vec3 justAhead = start.add(look.scale(1e-4));
        int column = SectionPos.blockToSectionCoord(Mth.floor(justAhead.x)),
                row = SectionPos.blockToSectionCoord(Mth.floor(justAhead.z));
        // The look vector is unit length, so ray parameters below are distances in blocks.
        int stepX = look.x < 0 ? -1 : 1, stepZ = look.z < 0 ? -1 : 1;
        // Ray distance to each next chunk border and between borders. For start.x 10.5 and look.x
        // 0.5, the first x border is at 16, reached at distance 11, with 32 between borders. A
        // zero component gives infinity, so that axis never steps.
        double nextX = nextBoundary(column, stepX, start.x, look.x),
                nextZ = nextBoundary(row, stepZ, start.z, look.z),
                stepDistanceX = 16.0 / Math.abs(look.x),
                stepDistanceZ = 16.0 / Math.abs(look.z);
        double distance = 0.0;
        Vec3 current = start;
        while (distance < WORLD_DIAMETER
                && level.getChunkSource().getChunkNow(column, row) != null) {
            // The cap also bounds segments when both axes are infinite, as for a vertical aim;
            // that segment then ends the loop.
            double next = Math.min(Math.min(nextX, nextZ), WORLD_DIAMETER);
            Vec3 after = start.add(look.scale(next));

            // Each segment runs from the previous border to the next, clipped against blocks
            // before entities are checked, so nothing past a wall is hit.
            Vec3 blocked = clipBuildHeight(columns, current, after);
            Vec3 end = blocked == null ? after : blocked;
            // A coarse search box 0.4 wider than the segment is followed by an exact test against
            // each body widened by 0.23. The filter excludes the striker, allies, spectators, and
            // players the striker may not harm.
            List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(current, end).inflate(0.4), entity -> entity.isAlive()
                    && !entity.isSpectator() && entity != striker && !striker.isAlliedTo(entity)
                    && (!(entity instanceof Player player) || striker.canHarmPlayer(player)));
            for (LivingEntity entity : found) {
                AABB body = entity.getBoundingBox().inflate(0.23);
                if ((body.contains(current) || body.clip(current, end).isPresent())
                        && struck.add(entity)) {
                    entity.hurt(source, amount);
                }
            }
            if (blocked != null) return end;
            // Both axes advance when a segment ends exactly on a corner.
            if (next == nextX) { column += stepX; nextX += stepDistanceX; }
            if (next == nextZ) { row += stepZ; nextZ += stepDistanceZ; }
            distance = next;
            current = after;
        }
        // Past the last loaded column this is the border point where the ray left loaded terrain.
        return current;
    }

    private static double nextBoundary(int column, int step, double origin, double direction) {
        if (direction == 0.0) return Double.POSITIVE_INFINITY;
        int boundary = SectionPos.sectionToBlockCoord(step > 0 ? column + 1 : column);
        return (boundary - origin) / direction;
    }

    /** Clips the segment to the build height, then against blocks; null when no block is hit. */
    private Vec3 clipBuildHeight(BlockGetter level, Vec3 start, Vec3 end) {
        // The maximum comes from LoadedTerrain's minimum plus height, matching the level's range.
        double low = level.getMinBuildHeight(), high = level.getMaxBuildHeight();
        // A segment wholly below or above the build range meets no blocks.
        if (Math.max(start.y, end.y) < low || Math.min(start.y, end.y) >= high) return null;
        double delta = end.y - start.y;
        if (delta != 0.0) {
            // Trims the segment to the build range. From y 300 down to −100 with range −64 to 320,
            // lowT is 0.91 and highT is −0.05, so the kept part ends at y −64.
            double lowT = (low - start.y) / delta, highT = (high - start.y) / delta;
            Vec3 raw = start;
            start = raw.lerp(end, Math.max(0.0, Math.min(lowT, highT)));
            end = raw.lerp(end, Math.min(1.0, Math.max(lowT, highT)));
        }
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
    }

    /**
     * A block view that reads only chunks already loaded and reports air elsewhere, so clipping
     * never loads terrain.
     */
    private record LoadedTerrain(ServerLevel level) implements BlockGetter {
        private LevelChunk chunk(BlockPos pos) {
            return level.getChunkSource().getChunkNow(
                    SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            LevelChunk chunk = chunk(pos);
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Fluids come from the block state, so unloaded positions have an empty fluid.
            return getBlockState(pos).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            LevelChunk chunk = chunk(pos);
            return chunk == null ? null : chunk.getBlockEntity(pos);
        }

        @Override
        public int getHeight() { return level.getHeight(); }

        @Override
        public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    }

    /**
     * Neither the facing nor the opening time is written or read here.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
