/*
 * An Enderman variant whose placement, face-walking and bounding box come from a PhasingCore built
 * on two synced keys: the face it stands on and a walking flag. The core ticks on both sides, with
 * serverTick in the AI step and clientTick in tick. Vanilla travel is skipped inside the grid
 * dimension unless a Primeval arena sits at its position. Melee runs by hand in the AI step, gated
 * by a cooldown and a line-of-sight clip, and hits on weakened players in the grid can queue a
 * displacement. Teleporting is disabled, and the core's state rides along with the vanilla NBT.
 */
package com.velnelia.entity;

import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.temporal.worldstop.WorldStopExempt;
import com.velnelia.tesseract.GridSpace;
import com.velnelia.tesseract.GridTravel;
import com.velnelia.tesseract.PrimevalArena;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An Enderman that walks the faces of grid rooms through a shared
 * {@link PhasingCore} (in {@link PhasingCore.Style#CLOSE_IN} mode), never
 * teleports, and may displace wounded players it strikes inside the grid
 * dimension.
 */
public final class PhasingEnderman extends EnderMan implements PhasingMob, WorldStopExempt {

    /**
     * The face the mob stands on, synced so that clients rebuild the box when it changes; DOWN,
     * the default, means the floor and keeps the vanilla box.
     */
    private static final EntityDataAccessor<Direction> GRID_FACE =
            SynchedEntityData.defineId(PhasingEnderman.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Boolean> GRID_WALKING =
            SynchedEntityData.defineId(PhasingEnderman.class, EntityDataSerializers.BOOLEAN);

    /**
     * The core is handed both keys, and it is the single state object that the tick, AI step,
     * bounding box and NBT methods all share.
     */
    private final PhasingCore core = new PhasingCore(
            this, PhasingCore.Style.CLOSE_IN, GRID_FACE, GRID_WALKING);

    /** Melee cooldown, in ticks. */
    private int attackCooldown;

    public PhasingEnderman(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(GRID_FACE, Direction.DOWN)
                .define(GRID_WALKING, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(2, new PhasingChaseGoal(this, 1.0, false));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // --- PhasingMob -------------------------------------------------------------

    @Override
    public PhasingCore phasingCore() {
        return core;
    }

    @Override
    public void markFromRift() {
        core.fromRift = true;
    }

    @Override
    protected AABB makeBoundingBox() {
        // The core can still be null when the superclass constructor builds the first box, because
        // field initializers run only after that constructor returns. On the floor the vanilla box
        // is kept; on any wall or ceiling face the core supplies the box.
        if (core != null && core.face() != Direction.DOWN) {
            return core.bounds();
        }
        return super.makeBoundingBox();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients learn the face only through this sync, so the box is rebuilt here; otherwise a
        // client would keep the previous face's box.
        if (key.equals(GRID_FACE)) {
            this.setBoundingBox(this.makeBoundingBox());
        }
    }

    @Override
    public void travel(Vec3 vec3) {
        // Inside the grid the core moves it; vanilla movement runs only outside
        // the dimension, once dead, or inside a Primeval arena.
        if (!GridSpace.insideDimension(this) || !this.isAlive()
                || PrimevalArena.at(this.level(), this.position()) != null) {
            super.travel(vec3);
        }
    }

    @Override
    protected boolean teleport() {
        // Returning false makes every teleport attempt fail, so the core alone decides where it
        // stands in the grid.
        return false;
    }

    // --- tick -------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            this.core.clientTick();
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // The core moves it before the melee check, so range and line of sight are judged at this
        // tick's position.
        this.core.serverTick();

        // Counts down one per tick to zero and stays there. Setting it to 20 after a swing allows
        // one blow per second at 20 ticks a second.
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        LivingEntity target = this.getTarget();
        if (this.attackCooldown == 0 && target != null
                && this.canAttack(target) && this.isWithinMeleeAttackRange(target)) {
            // No melee through walls: the blow needs a clear line between the two bodies.
            Vec3 from = this.getBoundingBox().getCenter();
            Vec3 to = target.getBoundingBox().getCenter();
            // A blocked line returns without setting the cooldown, so the check repeats every tick
            // until the view clears.
            if (this.level().clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() != HitResult.Type.MISS) {
                return;
            }
            this.attackCooldown = 20;
            this.swing(InteractionHand.MAIN_HAND);
            this.doHurtTarget(target);
        }
    }

    // --- the displacing strike --------------------------------------------------

    /**
     * A hit on a living player inside the grid who is below 60% health has a
     * one-in-three chance to queue an Enderman displacement for them.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // Example: a player with 20 max health must be below 12 health, and then a nextFloat under
        // 0.33 passes about one hit in three. Misses and non-player targets just return the
        // vanilla result.
        if (hit && target instanceof ServerPlayer player
                && player.isAlive() && GridSpace.insideDimension(player)
                && player.getHealth() < player.getMaxHealth() * 0.6F
                && this.random.nextFloat() < 0.33F) {
            GridTravel.queueEndermanDisplacement(player);
        }
        return hit;
    }

    /**
     * Sends a burst of chronal portal particles around a point; the vertical
     * spread scales with {@code height}.
     */
    public static void portalBurst(ServerLevel level, Vec3 point, double height) {
        // Spawns 36 particles with horizontal spread 0.44 and speed 0.55; a height of 2.0 gives a
        // vertical spread of 0.7.
        level.sendParticles(ChronoParticleRegistry.CHRONAL_PORTAL.get(),
                point.x, point.y, point.z, 36, 0.44, height * 0.35, 0.44, 0.55);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Both the vanilla rule and PhasingCore.huntable must agree, so the AI-step melee also
        // skips targets the core rejects.
        return super.canAttack(target) && PhasingCore.huntable(target);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Every chronomantic mob is an ally.
        return ChronomalMob.is(other) || super.isAlliedTo(other);
    }

    @Override
    protected void tickDeath() {
        // Death effect on the first death tick.
        if (this.deathTime == 0) {
            TemporalBlink.deathFx(this);
        }
        // super.tickDeath increments deathTime, so the zero check above runs first and the effect
        // fires only once, on the first death tick.
        super.tickDeath();
    }

    // --- NBT --------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The core writes its keys into the same tag after the vanilla data, and load reads them
        // back in the same order.
        this.core.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.core.load(tag);
    }

}
