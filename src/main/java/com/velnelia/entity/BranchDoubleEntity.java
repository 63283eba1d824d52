/*
 * A server-driven double of a player: initialize copies the owner's skin, arm, model layers, gear,
 * first axe and pickaxe, and a habit scored from their statistics, then tickEcho runs a loop of
 * fighting, pillaring, spellcasting, gathering, camp building, farming and storing. Appearance
 * travels to clients in one synced compound tag, from which getMainArm, shows and the cached
 * skinProfile read. The supplies container, buildIndex and the job fields are shared between the
 * work methods, so only one job runs at a time. On death a copy of the saved data is queued with
 * BranchSave; an unarmed reload strips the echo so it flees players instead of fighting.
 */
package com.velnelia.entity;

import com.velnelia.branch.BranchChunkGenerator;
import com.velnelia.branch.BranchSave;
import com.velnelia.spell.RiftSpell;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class BranchDoubleEntity extends PlayerEchoEntity {
    /**
     * Holds the keys Owner, Name, Left, Layers, Texture and Signature written by initialize; an
     * empty tag means no owner, so skinProfile returns null.
     */
    private static final EntityDataAccessor<CompoundTag> APPEARANCE = SynchedEntityData.defineId(
            BranchDoubleEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final attack damage by 1.5, and doHurtTarget attaches it
     * only for a falling jump hit.
     */
    private static final AttributeModifier JUMP_STRIKE = new AttributeModifier(
            ResourceLocation.fromNamespaceAndPath("velnelia", "branch_jump_strike"),
            0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Two layers of the 16-block perimeter of a 5x5 square, so 2 * 16 = 32 wall steps.
     */
    private static final int WALL_STEPS = 32;
    private static final int ROOF_STEPS = 25;
    /**
     * 32 wall steps, 25 roof tiles of a 5x5 roof and one chest give 58; buildIndex at or past 58
     * means the camp is finished.
     */
    private static final int CAMP_STEPS = WALL_STEPS + ROOF_STEPS + 1;
    /**
     * Built once: the fixed first site plus 30 grid points, 31 entries in all, which camp indexes
     * by number.
     */
    private static final List<BlockPos> CAMPS = campSites();
    private enum Habit { EXPLORE, BUILD, MINE, FARM, FIGHT }

    /**
     * Twelve slots shared by build, climb, farm, finishJob and deposit; planks and seeds seeded by
     * initialize are its first contents.
     */
    private final SimpleContainer supplies = new SimpleContainer(12);
    private BlockPos home = BlockPos.ZERO;
    private Habit habit = Habit.EXPLORE;
    private ItemStack weapon = ItemStack.EMPTY;
    private ItemStack axe = ItemStack.EMPTY;
    private ItemStack pick = ItemStack.EMPTY;
    /**
     * Null until equipment is copied, and again after prepareRespawn; tickEcho retries the copy
     * while it is null and the echo is armed.
     */
    private EnumMap<EquipmentSlot, ItemStack> originalGear;
    private boolean unarmed;
    private boolean jumpStrike;
    /**
     * Feet position of a pillar jump in progress; while set, melee is blocked and climb handles
     * the tick.
     */
    private BlockPos pillarAt;
    /**
     * nextClimb, pillarDeadline, nextJump, nextJob, jobEnds and nextCast are all tick counts
     * compared against tickCount.
     */
    private int nextClimb;
    private int pillarDeadline;
    private int nextJump;
    private Item plank = Items.BIRCH_PLANKS;
    private int buildIndex;
    private int nextJob;
    private int jobEnds;
    private int nextCast;
    /**
     * Rolling spell cursor that keeps increasing; fight wraps it with floorMod so overflow to a
     * negative value still gives a valid index.
     */
    private int slot;
    /**
     * Block chosen by findResource to be broken by finishJob; non-null means tickEcho skips new
     * work until it clears.
     */
    private BlockPos job;
    private EchoSpellCaster caster;
    /**
     * Client-side cache built from APPEARANCE; onSyncedDataUpdated clears it whenever the tag
     * changes.
     */
    private com.mojang.authlib.GameProfile skinProfile;

    public BranchDoubleEntity(EntityType<? extends BranchDoubleEntity> type, Level level) {
        super(type, level);
        // Persistence keeps the double from being despawned like an ordinary mob, in addition to
        // shouldDespawnInPeaceful returning false.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PlayerEchoEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ARMOR, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(APPEARANCE, new CompoundTag());
    }

    /**
     * Must run once on the server before the echo ticks; the same seed always yields the same
     * loadout roll, plank type and supply counts, for example 9 to 15 planks and 3 to 6 seeds.
     */
    public void initialize(ServerPlayer owner, BlockPos camp, long seed) {
        setSkinOwner(owner);
        setCustomName(owner.getName().copy());
        CompoundTag skin = new CompoundTag();
        skin.putUUID("Owner", owner.getUUID());
        skin.putString("Name", owner.getGameProfile().getName());
        skin.putBoolean("Left", owner.getMainArm() == HumanoidArm.LEFT);
        int parts = 0;
        var layers = PlayerModelPart.values();
        for (int i = 0; i < layers.length; i++) {
            // Bit i matches PlayerModelPart ordinal i, the same mapping shows decodes.
            if (owner.isModelPartShown(layers[i])) parts |= 1 << i;
        }
        skin.putInt("Layers", parts);
        // Only the first textures property is kept; with none, the tag has no Texture key and
        // skinProfile builds a profile without textures.
        owner.getGameProfile().getProperties().get("textures").stream()
                .findFirst()
                .ifPresent(texture -> {
                    skin.putString("Texture", texture.value());
                    if (texture.hasSignature()) skin.putString("Signature", texture.signature());
                });
        // Setting the synced value sends the appearance to clients, where onSyncedDataUpdated
        // drops any cached profile.
        entityData.set(APPEARANCE, skin);
        home = camp.immutable();
        habit = habitOf(owner);
        RandomSource rng = RandomSource.create(seed);
        copyEquipment(owner, rng);
        plank = rng.nextBoolean() ? Items.BIRCH_PLANKS : Items.DARK_OAK_PLANKS;
        supplies.addItem(new ItemStack(plank, 9 + rng.nextInt(7)));
        supplies.addItem(new ItemStack(Items.WHEAT_SEEDS, 3 + rng.nextInt(4)));
    }

    private void copyEquipment(ServerPlayer owner, RandomSource rng) {
        // The recorded gear stays separate from what is worn because each slot receives a copy;
        // dropCustomDeathLoot drops from this record.
        originalGear = BranchEchoLoadout.copy(owner, rng);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, originalGear.getOrDefault(slot, ItemStack.EMPTY).copy());
        }
        // Keeps the exact stack instance worn in the main hand, so tickEcho can detect by identity
        // when a tool has replaced it.
        weapon = getMainHandItem();
        axe = ItemStack.EMPTY;
        pick = ItemStack.EMPTY;
        // Takes the first axe and the first pickaxe from the owner's main inventory as single
        // items; without one of them findResource refuses that kind of resource.
        for (ItemStack stack : owner.getInventory().items) {
            if (axe.isEmpty() && stack.getItem() instanceof AxeItem) axe = stack.copyWithCount(1);
            if (pick.isEmpty() && stack.getItem() instanceof PickaxeItem) pick = stack.copyWithCount(1);
        }
        // Resets health to the new maximum, which is 100 from createAttributes.
        setHealth(getMaxHealth());
    }

    /** Strips gear and supplies so the echo comes back unarmed, keeping its camp and habit. */
    public void prepareRespawn() {
        // The unarmed flag gates the AvoidEntityGoal, every attack path, drops and the whole work
        // loop in tickEcho.
        unarmed = true;
        originalGear = null;
        pick = axe = weapon = ItemStack.EMPTY;
        supplies.clearContent();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, ItemStack.EMPTY);
            // Zero drop chance together with the unarmed check in dropCustomDeathLoot means a
            // stripped echo drops nothing on death.
            setDropChance(slot, 0.0F);
        }
        setCanPickUpLoot(false);
        setTarget(null);
    }

    /**
     * Weights favour farming and fighting: 3 wheat harvests score 12 and 4 kills score 12, so both
     * reach the threshold; on a tie farm wins over place, place over dig, and dig over fight. With
     * dig 10, farm 8 and fight 3 the highest is 10, below 12, so the result is EXPLORE.
     */
    private static Habit habitOf(ServerPlayer owner) {
        var stats = owner.getStats();
        int dig = stats.getValue(Stats.BLOCK_MINED.get(Blocks.STONE))
                + stats.getValue(Stats.BLOCK_MINED.get(Blocks.DEEPSLATE));
        int place = stats.getValue(Stats.ITEM_USED.get(Items.OAK_PLANKS))
                + stats.getValue(Stats.ITEM_USED.get(Items.COBBLESTONE))
                + stats.getValue(Stats.ITEM_USED.get(Items.SPRUCE_PLANKS))
                + stats.getValue(Stats.ITEM_USED.get(Items.STONE_BRICKS));
        int farm = 4 * stats.getValue(Stats.BLOCK_MINED.get(Blocks.WHEAT))
                + 3 * stats.getValue(Stats.BLOCK_MINED.get(Blocks.CARROTS));
        int fight = 3 * stats.getValue(Stats.CUSTOM.get(Stats.MOB_KILLS));
        int highest = Math.max(Math.max(dig, place), Math.max(farm, fight));
        if (highest < 12) return Habit.EXPLORE;
        if (highest == farm) return Habit.FARM;
        if (highest == place) return Habit.BUILD;
        return highest == dig ? Habit.MINE : Habit.FIGHT;
    }

    /**
     * Every full pass through CAMPS pushes sites one ring further out by scaling the offset. With
     * 31 sites, number 0 gives arrival plus (11, 0, 1) and number 31 gives ring 2 and arrival plus
     * (22, 0, 2); Y always stays at the arrival height.
     */
    public static BlockPos camp(BlockPos arrival, int number) {
        int ring = number / CAMPS.size() + 1;
        BlockPos local = CAMPS.get(number % CAMPS.size());
        return arrival.offset(local.getX() * ring, 0, local.getZ() * ring);
    }

    private static List<BlockPos> campSites() {
        ArrayList<BlockPos> sites = new ArrayList<>();
        sites.add(new BlockPos(11, 0, 1));
        // Grid steps of 7 visit x and z values -17, -10, -3, 4, 11 and 18, which is 36 candidates.
        for (int x = -17; x <= 18; x += 7) {
            for (int z = -17; z <= 18; z += 7) {
                // Skips the four points whose larger coordinate is under 9 and the two points
                // within 6 of the fixed site at (11, 0, 1), leaving 30 grid points.
                if (Math.max(Math.abs(x), Math.abs(z)) < 9
                        || (Math.abs(x - 11) < 6 && Math.abs(z - 1) < 6)) continue;
                sites.add(new BlockPos(x, 0, z));
            }
        }
        return List.copyOf(sites);
    }

    public HumanoidArm getMainArm() {
        return entityData.get(APPEARANCE).getBoolean("Left") ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public boolean shows(PlayerModelPart part) {
        return (entityData.get(APPEARANCE).getInt("Layers") & 1 << part.ordinal()) != 0;
    }

    /**
     * Returns null until APPEARANCE carries an Owner; otherwise the profile is built once and
     * reused until the synced tag changes.
     */
    public com.mojang.authlib.GameProfile skinProfile() {
        CompoundTag current = entityData.get(APPEARANCE);
        if (!current.hasUUID("Owner")) return null;
        if (skinProfile == null) {
            var profile = new com.mojang.authlib.GameProfile(
                    current.getUUID("Owner"), current.getString("Name"));
            // Signature is optional, so a texture with no signature yields an unsigned textures
            // property.
            if (current.contains("Texture", Tag.TAG_STRING)) {
                var texture = current.contains("Signature", Tag.TAG_STRING)
                        ? new com.mojang.authlib.properties.Property(
                                "textures", current.getString("Texture"), current.getString("Signature"))
                        : new com.mojang.authlib.properties.Property(
                                "textures", current.getString("Texture"));
                profile.getProperties().put("textures", texture);
            }
            skinProfile = profile;
        }
        return skinProfile;
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (APPEARANCE.equals(accessor)) skinProfile = null;
    }

    /**
     * Goals read the mutable fields on every check, so toggling unarmed, caster or pillarAt
     * changes behaviour without re-registering anything.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Only an unarmed echo flees players within 24 blocks.
        goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class, 24.0F, 1.05, 1.22) {
            @Override public boolean canUse() {
                return unarmed && super.canUse();
            }

            @Override public boolean canContinueToUse() {
                return unarmed && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.07, true) {
            @Override public boolean canUse() {
                return canFight() && super.canUse();
            }

            @Override public boolean canContinueToUse() {
                return canFight() && super.canContinueToUse();
            }

            private boolean canFight() {
                // Melee pauses while a spell is being cast or a pillar jump is in progress,
                // leaving those ticks to fight and climb.
                return !unarmed && caster == null && pillarAt == null;
            }

            // Adds a leap before the ordinary swing. Conditions: on the ground, cooldown over,
            // target between 1 and 3.7 blocks away (squared between 1 and 13.69), height
            // difference under 1.2, not in water, line of sight, and 0.65 blocks of headroom.
            @Override protected void checkAndPerformAttack(LivingEntity target) {
                // Landing ends a leap that hit nothing, so ordinary attacks resume.
                if (jumpStrike && onGround()) jumpStrike = false;
                double distance = distanceToSqr(target);
                double height = target.getY() - getY();
                if (onGround() && tickCount >= nextJump && isTimeToAttack()
                        && distance < 3.7D * 3.7D && distance > 1.0D && Math.abs(height) < 1.2D
                        && !isInWater() && getSensing().hasLineOfSight(target)
                        && level().noCollision(BranchDoubleEntity.this, getBoundingBox().move(0.0D, 0.65D, 0.0D))) {
                    // 32 ticks between leaps.
                    nextJump = tickCount + 32;
                    jumpStrike = true;
                    jumpFromGround();
                    return;
                }
                // While rising, the swing is held back; once falling, the normal attack fires and
                // doHurtTarget applies the bonus.
                if (!jumpStrike || getDeltaMovement().y < 0.0D) super.checkAndPerformAttack(target);
            }
        });
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Retaliates only when a Player was the last attacker; damage from PlayerEchoEntity is
        // ignored as a retaliation source.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, PlayerEchoEntity.class) {
            @Override public boolean canUse() {
                return !unarmed && getLastHurtByMob() instanceof Player && super.canUse();
            }

            @Override public boolean canContinueToUse() {
                return !unarmed && super.canContinueToUse();
            }
        });
        // Picks hostile mobs within 28 blocks (784 is 28 squared) that are not allied, checking
        // roughly every 10 ticks and needing sight.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                mob -> !unarmed && mob instanceof Enemy && !isAlliedTo(mob)
                        && distanceToSqr(mob) <= 784.0));
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (unarmed) return false;
        // The bonus applies only to a leap that is airborne and falling; any other hit goes
        // through unchanged.
        if (!jumpStrike || onGround() || getDeltaMovement().y >= 0.0D) {
            return super.doHurtTarget(target);
        }
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage == null) return super.doHurtTarget(target);
        // Added right before the hit and removed in finally, so even an exception cannot leave the
        // 1.5x damage on the attribute; jumpStrike is cleared after one attempt, hit or miss.
        damage.addTransientModifier(JUMP_STRIKE);
        try {
            boolean hit = super.doHurtTarget(target);
            if (hit && level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.CRIT,
                        target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(),
                        9, 0.25D, 0.25D, 0.25D, 0.12D);
            }
            return hit;
        } finally {
            damage.removeModifier(JUMP_STRIKE.id());
            jumpStrike = false;
        }
    }

    @Override protected boolean shouldDespawnInPeaceful() { return false; }
    @Override public boolean shouldBeSaved() { return isAlive() && !isRemoved(); }

    @Override public void die(DamageSource source) {
        // A repeated die call, or one after removal, skips casting cleanup and the queueing below,
        // so an echo is queued at most once per death.
        boolean first = !dead && !isRemoved();
        // The death message is captured here before super.die runs.
        var deathMessage = first ? getCombatTracker().getDeathMessage() : null;
        if (first) {
            if (!level().isClientSide && caster != null) endCast();
        }
        super.die(source);
        // Continues only on the server, on a real first death that left the echo dead, and only
        // for an echo with a skin owner.
        if (!first || !dead || !(level() instanceof ServerLevel level)) return;
        if (getSkinOwner() == null) return;

        BranchSave save = BranchSave.of(level.getServer());
        BranchSave.Entry entry = save.get(level.dimension());
        if (entry == null) return;

        // Queue the echo's return about five seconds later.
        CompoundTag data = saveWithoutId(new CompoundTag());
        // 100 ticks at the standard 20 ticks per second is the five seconds noted above; the full
        // saved data goes with the entry so the returning echo keeps its camp, habit and progress.
        boolean queued = save.echoDied(entry, getSkinOwner(), home, level.getGameTime() + 100L, data);
        // The broadcast is skipped when BranchSave declines the entry or the death messages game
        // rule is off.
        if (queued && level.getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            level.getServer().getPlayerList().broadcastSystemMessage(deathMessage, false);
        }
    }

    /**
     * Each recorded gear stack drops independently with a one-in-two chance, as a copy so the
     * record stays intact.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        if (unarmed || originalGear == null) return;
        for (ItemStack stack : originalGear.values()) {
            if (random.nextBoolean()) spawnAtLocation(stack.copy());
        }
    }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PLAYER_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }

    /**
     * Order per tick: unarmed echoes only sprint while moving; armed echoes retry gear copying,
     * then fight if they have a live target, otherwise work every tenth tick. Work stops entirely
     * while the level has no players.
     */
    @Override protected void tickEcho() {
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        if (unarmed) {
            setSprinting(!getNavigation().isDone());
            return;
        }
        // Retry copying the owner's gear while none has been recorded.
        if (originalGear == null && tickCount % 20 == 0 && getSkinOwner() != null) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(getSkinOwner());
            if (owner != null) copyEquipment(owner, loadoutRandom());
        }
        LivingEntity target = getTarget();
        // Sprints only toward a live target more than 3 blocks away (9 squared), while not casting
        // and while a path is active.
        setSprinting(target != null && target.isAlive() && caster == null
                && distanceToSqr(target) > 9.0 && !getNavigation().isDone());
        if (target != null && target.isAlive()) {
            // A target cancels any job and puts the weapon back in the main hand, since
            // findResource swapped in the axe or pickaxe.
            job = null;
            if (getMainHandItem() != weapon) setItemSlot(EquipmentSlot.MAINHAND, weapon);
            // climb takes the tick while pillaring, so fight runs only when no pillar step
            // happened.
            if (climb(level, target)) return;
            fight(target);
            return;
        }
        pillarAt = null;
        if (caster != null) endCast();
        if (tickCount % 10 != 0 || level.players().isEmpty()) return;
        // Beyond 40 blocks from home (1600 is 40 squared) the echo only walks back.
        if (blockPosition().distSqr(home) > 1600.0D) {
            getNavigation().moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, 1.15D);
            return;
        }
        if (job != null) { finishJob(level); return; }
        if (tickCount < nextJob) return;
        // Next work attempt waits 45 to 89 ticks.
        nextJob = tickCount + 45 + random.nextInt(45);
        // When griefing is refused or work does nothing, the echo stores goods at the finished
        // camp and wanders near home, 13 blocks wide when exploring and 7 otherwise.
        if (EventHooks.canEntityGrief(level, this) && work(level)) return;
        deposit(level);
        Vec3 wander = DefaultRandomPos.getPosTowards(this,
                habit == Habit.EXPLORE ? 13 : 7, 3, Vec3.atBottomCenterOf(home), Math.PI);
        if (wander != null) getNavigation().moveTo(wander.x, wander.y, wander.z, 0.93);
    }

    private boolean work(ServerLevel level) {
        // Wood is wanted while fewer than 5 planks remain and the camp is unfinished.
        boolean gatherWood = supplies.countItem(plank) < 5 && buildIndex < CAMP_STEPS;
        return switch (habit) {
            // Each branch returns true if it spent the turn. EXPLORE works on one call in three
            // and FIGHT on one in two; MINE tries stone and ore first three times in four; FARM
            // tends its plot first; BUILD always gathers wood when building is blocked.
            case EXPLORE -> random.nextInt(3) == 0 && (build(level) || findResource(level, gatherWood));
            case BUILD -> build(level) || findResource(level, true);
            case MINE -> (random.nextInt(4) != 0 && findResource(level, false))
                    || build(level) || findResource(level, gatherWood);
            case FARM -> farm(level) || build(level) || findResource(level, gatherWood);
            case FIGHT -> random.nextInt(2) == 0 && (build(level) || findResource(level, gatherWood));
        };
    }

    /**
     * While a cast runs, a target closer than 4 blocks (16 squared) cancels it. A new cast needs
     * the cooldown over, a distance between 5 and 24 blocks (25 and 576 squared), line of sight,
     * and a spell container in the off hand.
     */
    private void fight(LivingEntity target) {
        double distance = distanceToSqr(target);
        if (caster != null) {
            if (distance < 16.0D) { endCast(); return; }
            caster.tick(target, getSensing().hasLineOfSight(target));
            if (!caster.casting() || !caster.canHoldRange()) endCast();
            return;
        }
        if (tickCount < nextCast || distance < 25.0D || distance > 576.0D
                || !getSensing().hasLineOfSight(target)) return;
        ItemStack book = getOffhandItem();
        if (!ISpellContainer.isSpellContainer(book)) return;
        var spells = ISpellContainer.get(book).getActiveSpells();
        // Tries each active spell once, starting after the last used, skipping disabled spells and
        // RiftSpell; the first eligible spell is attempted even if it then fails to start.
        for (int i = 0; i < spells.size(); i++) {
            SpellData spell = spells.get(Math.floorMod(slot++, spells.size())).spellData();
            AbstractSpell selected = spell.getSpell();
            if (!selected.isEnabled() || selected instanceof RiftSpell) continue;
            caster = new EchoSpellCaster(this, selected, spell.getLevel(), 0);
            caster.tick(target, true);
            // A spell that cannot start or cannot hold range ends at once, which also starts the
            // 45-tick cooldown in endCast.
            if (caster.casting() && caster.canHoldRange()) setSprinting(false);
            else endCast();
            return;
        }
    }

    /**
     * Needs caster to be non-null; every caller checks first.
     */
    private void endCast() {
        caster.abort();
        caster = null;
        nextCast = tickCount + 45;
    }

    /**
     * Pillars up under the echo to reach a target above it, in two phases over up to 10 ticks.
     * Returning true tells tickEcho the tick is spent.
     */
    private boolean climb(ServerLevel level, LivingEntity target) {
        if (pillarAt != null) {
            BlockPos placed = pillarAt;
            // The attempt is abandoned when the deadline passes, something fills the spot, or the
            // echo drifted off the column.
            if (tickCount >= pillarDeadline || !level.isEmptyBlock(placed)
                    || !blockPosition().atY(placed.getY()).equals(placed)) {
                pillarAt = null;
                return false;
            }
            getNavigation().stop();
            // Still rising: the block cannot go in until the feet clear one full block above the
            // spot.
            if (getY() < placed.getY() + 1) return true;
            // Placement waits while the echo's box or another entity overlaps the spot, retrying
            // each tick until the deadline; one plank is spent only if the block was set.
            if (!getBoundingBox().intersects(new AABB(placed))
                    && level.getEntities(this, new AABB(placed)).isEmpty()) {
                BlockState block = Block.byItem(plank).defaultBlockState();
                if (level.setBlockAndUpdate(placed, block)) {
                    supplies.removeItemType(plank, 1);
                    swing(InteractionHand.MAIN_HAND);
                    level.playSound(null, placed, block.getSoundType().getPlaceSound(),
                            SoundSource.BLOCKS, 0.8F, 1.0F);
                }
                pillarAt = null;
            }
            return true;
        }

        Vec3 toward = target.position().subtract(position());
        // Starts only on the ground, 12 ticks after the last try, with the target 1.6 to 9 blocks
        // higher and within 3.5 horizontally, when blocked or out of path, and with at least one
        // plank.
        if (caster != null || tickCount < nextClimb || !onGround()
                || toward.y < 1.6D || toward.y > 9.0D
                || toward.horizontalDistanceSqr() > 12.25D // at most 3.5 blocks away
                || (!horizontalCollision && !getNavigation().isDone())
                || supplies.countItem(plank) == 0) return false;
        nextClimb = tickCount + 12;

        BlockPos feet = blockPosition();
        Direction direction = Direction.getNearest(toward.x, 0.0D, toward.z);
        BlockPos wall = feet.relative(direction);
        // Needs a loaded, sturdy wall toward the target, an empty block at the feet, a sturdy
        // floor, 1.2 blocks of headroom and griefing allowed.
        if (!level.hasChunkAt(wall)
                || !level.getBlockState(wall).isFaceSturdy(level, wall, direction.getOpposite())
                || !level.isEmptyBlock(feet)
                || !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                || !level.noCollision(this, getBoundingBox().move(0.0D, 1.2D, 0.0D))
                || !EventHooks.canEntityGrief(level, this)) return false;

        pillarAt = feet.immutable();
        pillarDeadline = tickCount + 10;
        jumpStrike = false;
        getNavigation().stop();
        jumpFromGround();
        // Horizontal motion is zeroed so the jump lands back on the recorded column.
        setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        return true;
    }

    /**
     * Picks a block to break and starts walking to it. Up to 48 random samples within 23 blocks of
     * home, skipping the 7x7 core around the camp and unloaded chunks; the surface must sit within
     * 9 blocks of home's height.
     */
    private boolean findResource(ServerLevel level, boolean wood) {
        if ((wood ? axe : pick).isEmpty()) return false;
        for (int attempt = 0; attempt < 48; attempt++) {
            int dx = random.nextInt(-23, 24);
            int dz = random.nextInt(-23, 24);
            BlockPos sample = home.offset(dx, 0, dz);
            if (Math.abs(dx) < 4 && Math.abs(dz) < 4 || !level.hasChunkAt(sample)) continue;
            BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample);
            if (Math.abs(surface.getY() - home.getY()) > 9) continue;
            // The heightmap position is the block above the top solid block, so offsets 1 to 5
            // cover the top five blocks of the column.
            for (int offset = 1; offset <= 5; offset++) {
                BlockPos pos = surface.below(offset);
                BlockState state = level.getBlockState(pos);
                boolean resource = wood ? state.is(BlockTags.LOGS)
                        : state.is(BlockTags.COAL_ORES) || state.is(BlockTags.IRON_ORES)
                                || state.is(Blocks.STONE);
                if (!resource || !natural(level, pos, state)) continue;
                // For logs the echo stands on the surface of the east neighbour beside the trunk;
                // for stone it stands on top of the column.
                BlockPos stand = wood
                        ? level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, surface.east())
                        : surface;
                Path path = getNavigation().createPath(stand, 1);
                // The stand point must be reachable and no more than 4 blocks above or below the
                // target block.
                if (path == null || !path.canReach() || Math.abs(stand.getY() - pos.getY()) > 4) continue;
                job = pos.immutable();
                // The job must finish within 260 ticks or finishJob drops it.
                jobEnds = tickCount + 260;
                setItemSlot(EquipmentSlot.MAINHAND, wood ? axe : pick);
                getNavigation().moveTo(path, 1.0);
                return true;
            }
        }
        return false;
    }

    /**
     * Called every tenth tick while job is set; the job ends on its deadline, an unloaded chunk or
     * refused griefing, and otherwise waits until the echo is within 4.5 blocks (20.25 squared).
     */
    private void finishJob(ServerLevel level) {
        if (tickCount >= jobEnds || !level.hasChunkAt(job) || !EventHooks.canEntityGrief(level, this)) {
            job = null;
            return;
        }
        if (distanceToSqr(Vec3.atCenterOf(job)) > 20.25D) return;
        BlockState state = level.getBlockState(job);
        ItemStack tool = getMainHandItem();
        // Breaks only a block that is still natural and not unbreakable, and only when drops need
        // no tool or the held tool fits.
        if (!state.isAir() && natural(level, job, state) && state.getDestroySpeed(level, job) >= 0.0F
                && (!state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state))) {
            // Drops are computed before destroyBlock, which is called without its own drops, so
            // these are the only items.
            List<ItemStack> drops = Block.getDrops(state, level, job, level.getBlockEntity(job), this, tool);
            swing(InteractionHand.MAIN_HAND);
            if (level.destroyBlock(job, false, this)) {
                for (ItemStack drop : drops) {
                    // While the camp is unfinished, each log becomes 4 planks of the camp type, so
                    // 2 logs give 8 planks; overflow of other drops falls to the ground.
                    if (drop.is(ItemTags.LOGS) && buildIndex < CAMP_STEPS) {
                        supplies.addItem(new ItemStack(plank, drop.getCount() * 4));
                        continue;
                    }
                    ItemStack rest = supplies.addItem(drop);
                    if (!rest.isEmpty()) spawnAtLocation(rest);
                }
            }
        }
        // The job is cleared after one attempt whether or not the block broke.
        getNavigation().stop();
        job = null;
    }

    /**
     * False for any other generator, so outside branch dimensions no block counts as natural and
     * nothing is harvested.
     */
    private static boolean natural(ServerLevel level, BlockPos pos, BlockState state) {
        return level.getChunkSource().getGenerator() instanceof BranchChunkGenerator generator
                && generator.matchesTerrain(pos, state);
    }

    /**
     * Places one camp block per call, spending a plank even for the chest. Returns true when the
     * turn was spent walking home, placing or skipping; false when finished, out of planks, or the
     * spot is occupied by an entity.
     */
    private boolean build(ServerLevel level) {
        if (buildIndex >= CAMP_STEPS || supplies.countItem(plank) == 0) return false;
        // Building happens only within 6 blocks of the home centre (36 squared).
        if (distanceToSqr(Vec3.atCenterOf(home)) > 36.0D) {
            getNavigation().moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, 1.0D);
            return true;
        }
        BlockPos at;
        Block block;
        // Index 57 is the chest at (-1, 0, -1), the spot deposit looks for.
        if (buildIndex == CAMP_STEPS - 1) {
            at = home.offset(-1, 0, -1);
            block = Blocks.CHEST;
        } else if (buildIndex >= WALL_STEPS) {
            int tile = buildIndex - WALL_STEPS;
            // Indices 32 to 56 fill the roof row by row: tile 0 is (-2, 2, -2) and tile 24 is (2,
            // 2, 2).
            at = home.offset(tile % 5 - 2, 2, tile / 5 - 2);
            block = Block.byItem(plank);
        } else {
            int side = buildIndex % 16;
            // Walks the 16-block perimeter: sides 0 to 4 run along dz -2, 5 to 7 up dx 2, 8 to 12
            // back along dz 2, 13 to 15 down dx -2; layer is buildIndex / 16.
            int dx = side < 5 ? side - 2 : side < 8 ? 2 : side < 13 ? 10 - side : -2;
            int dz = side < 5 ? -2 : side < 8 ? side - 6 : side < 13 ? 2 : 14 - side;
            at = home.offset(dx, buildIndex / 16, dz);
            // Side 10 at (0, 2) is skipped on both layers, leaving a two-high doorway.
            if (dx == 0 && dz == 2) { buildIndex++; return true; }
            block = Block.byItem(plank);
        }
        // An occupied spot counts as built without spending a plank.
        if (!level.isEmptyBlock(at)) { buildIndex++; return true; }
        if (!level.getEntities(this, new AABB(at)).isEmpty() || getBoundingBox().intersects(new AABB(at))) return false;
        if (level.setBlockAndUpdate(at, block.defaultBlockState())) {
            supplies.removeItemType(plank, 1);
            buildIndex++;
            swing(InteractionHand.MAIN_HAND);
        }
        return true;
    }

    /**
     * Works one plot at home plus (4, -1, 0), and only within 8 blocks of it (64 squared).
     */
    private boolean farm(ServerLevel level) {
        BlockPos soil = home.offset(4, -1, 0);
        if (distanceToSqr(Vec3.atCenterOf(soil)) > 64.0D) return false;
        BlockPos crop = soil.above();
        if (level.isEmptyBlock(crop) && supplies.countItem(Items.WHEAT_SEEDS) > 0
                && (level.getBlockState(soil).is(Blocks.GRASS_BLOCK)
                        || level.getBlockState(soil).is(Blocks.FARMLAND))) {
            // Grass is tilled before planting; the seed is spent only if the wheat was actually
            // placed.
            level.setBlockAndUpdate(soil, Blocks.FARMLAND.defaultBlockState());
            if (level.setBlockAndUpdate(crop, Blocks.WHEAT.defaultBlockState())) {
                supplies.removeItemType(Items.WHEAT_SEEDS, 1);
            }
            swing(InteractionHand.MAIN_HAND);
            return true;
        }
        BlockState state = level.getBlockState(crop);
        // A fully grown crop yields a fixed 1 wheat and 2 seeds, since destroyBlock drops nothing
        // itself.
        if (state.getBlock() instanceof CropBlock wheat && wheat.isMaxAge(state)
                && level.destroyBlock(crop, false, this)) {
            supplies.addItem(new ItemStack(Items.WHEAT));
            supplies.addItem(new ItemStack(Items.WHEAT_SEEDS, 2));
            swing(InteractionHand.MAIN_HAND);
            return true;
        }
        return false;
    }

    /**
     * Only at a finished camp within 6 blocks. Each non-seed stack moves whole into the first
     * empty chest slot without merging; seeds stay for replanting, and stacks stay put when no
     * empty slot exists.
     */
    private void deposit(ServerLevel level) {
        if (distanceToSqr(Vec3.atCenterOf(home)) > 36.0D || buildIndex < CAMP_STEPS) return;
        ChestBlockEntity chest = level.getBlockEntity(home.offset(-1, 0, -1)) instanceof ChestBlockEntity found
                ? found : null;
        if (chest == null) return;
        for (int i = 0; i < supplies.getContainerSize(); i++) {
            ItemStack stack = supplies.getItem(i);
            if (stack.isEmpty() || stack.is(Items.WHEAT_SEEDS)) continue;
            for (int index = 0; index < chest.getContainerSize(); index++) {
                if (chest.getItem(index).isEmpty()) {
                    chest.setItem(index, supplies.removeItemNoUpdate(i));
                    chest.setChanged();
                    break;
                }
            }
        }
    }

    @Override public void remove(RemovalReason reason) {
        // Only removals that destroy the entity abort a cast and dismiss summons; unloading leaves
        // them alone.
        if (!level().isClientSide && reason.shouldDestroy()) {
            if (caster != null) caster.abort();
            dismissSummons();
        }
        super.remove(reason);
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Appearance", entityData.get(APPEARANCE).copy());
        tag.putLong("Camp", home.asLong());
        tag.putInt("Habit", habit.ordinal());
        tag.putInt("Progress", buildIndex);
        tag.putBoolean("Unarmed", unarmed);
        if (originalGear != null) {
            tag.put("OriginalGear", BranchEchoLoadout.save(originalGear, registryAccess()));
        }
        tag.putString("Planks", BuiltInRegistries.ITEM.getKey(plank).toString());
        tag.put("Weapon", weapon.saveOptional(registryAccess()));
        tag.put("Axe", axe.saveOptional(registryAccess()));
        tag.put("Pick", pick.saveOptional(registryAccess()));
        tag.put("Supplies", supplies.createTag(registryAccess()));
    }

    /**
     * Keys mirror addAdditionalSaveData. The owner is restored from the loaded appearance, and
     * out-of-range habit values are clamped to a valid one.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        CompoundTag appearance = tag.getCompound("Appearance");
        entityData.set(APPEARANCE, appearance);
        if (appearance.hasUUID("Owner")) restoreSkinOwner(appearance.getUUID("Owner"));
        home = BlockPos.of(tag.getLong("Camp"));
        habit = Habit.values()[Math.clamp(tag.getInt("Habit"), 0, Habit.values().length - 1)];
        buildIndex = tag.getInt("Progress");
        // Reapply the double's own health and armor bases after loading.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        if (tag.contains("OriginalGear", Tag.TAG_COMPOUND)) {
            originalGear = BranchEchoLoadout.load(tag.getCompound("OriginalGear"), registryAccess());
        }
        ResourceLocation plankId = ResourceLocation.tryParse(tag.getString("Planks"));
        // An unparseable plank id keeps the current plank type.
        if (plankId != null) plank = BuiltInRegistries.ITEM.get(plankId);
        weapon = ItemStack.parseOptional(registryAccess(), tag.getCompound("Weapon"));
        axe = ItemStack.parseOptional(registryAccess(), tag.getCompound("Axe"));
        pick = ItemStack.parseOptional(registryAccess(), tag.getCompound("Pick"));
        supplies.fromTag(tag.getList("Supplies", Tag.TAG_COMPOUND), registryAccess());
        // Runs last so the stripping overrides the weapon, tools and supplies just loaded; armed
        // echoes instead get any missing gear slots filled.
        if (tag.getBoolean("Unarmed")) prepareRespawn();
        else if (originalGear != null) completeSavedEquipment();
    }

    /**
     * Seeded from the UUID, so the same echo always rolls the same sequence, matching each retry
     * and reload.
     */
    private RandomSource loadoutRandom() {
        return RandomSource.create(getUUID().getMostSignificantBits() ^ getUUID().getLeastSignificantBits());
    }

    /**
     * Fills gear slots missing from the saved record and equips only slots whose stack changed,
     * leaving equipment the superclass already loaded in place; a changed main hand also becomes
     * the new weapon.
     */
    private void completeSavedEquipment() {
        EnumMap<EquipmentSlot, ItemStack> before = new EnumMap<>(originalGear);
        BranchEchoLoadout.fillMissing(originalGear, loadoutRandom());
        originalGear.forEach((slot, stack) -> {
            if (ItemStack.matches(stack, before.getOrDefault(slot, ItemStack.EMPTY))) return;
            ItemStack equipped = stack.copy();
            setItemSlot(slot, equipped);
            if (slot == EquipmentSlot.MAINHAND) weapon = equipped;
        });
    }
}
