/*
 * One monster class runs three boss fights, and the arena passed to the constructor picks which
 * one. For STASIS it builds a PrimevalFight plus mask part entities, for TACHYON a
 * ForthcomingFight that can also spawn mirage copies, and for any other arena tick() runs a
 * built-in cycle. That cycle keeps a mode in the synced MODE value and a deadline in `next`, and
 * it adds timed GridBossCue telegraphs that hit players when they strike. Cues, beam traces, seal,
 * stage and room centre are written into SynchedEntityData so clients can render them, and
 * onSyncedDataUpdated rebuilds the client-side copies. Damage only lands in vulnerability windows
 * checked by hurt() and isInvulnerableTo(), and each arena plays its own scripted tickDeath
 * sequence before the entity is removed.
 */
package com.velnelia.entity;

import com.velnelia.effect.ForthcomingSeals;
import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.registry.ChronoMobEffectRegistry;
import com.velnelia.registry.ChronoParticleRegistry;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.temporal.worldstop.WorldStopExempt;
import com.velnelia.tesseract.ForthcomingArena;
import com.velnelia.tesseract.GridBlocks;
import com.velnelia.tesseract.GridBossArenas;
import com.velnelia.tesseract.GridEyeRooms;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridMobSurfaces;
import com.velnelia.tesseract.PrimevalArena;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * AI and gravity are switched off in the constructor and travel() is empty, so the boss only moves
 * through the setPos calls made by the fight logic, the glide and the rush.
 */
public final class GridBoss extends Monster implements GeoEntity, WorldStopExempt, ChronomalMob {

    /**
     * ORACLE_SCALE multiplies the footprint corners in makeBoundingBox. The two tick counts mark
     * the shatter burst and the final removal in tickOracleDeath.
     */
    public static final float ORACLE_SCALE = 2.0f;
    public static final int ORACLE_SHATTER_TICKS = 18;
    public static final int ORACLE_DEATH_TICKS = 94;

    /**
     * These values are stored in the synced MODE field, and tick() reads it to dispatch. The
     * combat animation controller maps WINDUP, OPEN and RUSH to their loops and treats every other
     * value, the eye modes included, as idle.
     */
    private static final int WAIT = 0;
    private static final int WINDUP = 1;
    private static final int OPEN = 2;
    private static final int RUSH = 3;
    private static final int EYE_DESCENT = 4;
    private static final int EYE_ASCENT = 5;
    private static final int EYE_BLINK = 6;
    /**
     * A face cue strikes this many ticks after planEye adds it, and the windup ends 11 ticks
     * later, so a face attack takes 30 ticks from plan to the next step.
     */
    private static final int EYE_FACE_CHARGE_TICKS = 19;
    private static final float EYE_FACE_DAMAGE = 24.0f;
    private static final float BEAM_DAMAGE = 8.0f;
    private static final DustParticleOptions AZURE_BEAM_DUST =
            new DustParticleOptions(new Vector3f(0.28f, 0.83f, 1.0f), 0.8f);
    private static final DustParticleOptions AMBER_BEAM_DUST =
            new DustParticleOptions(new Vector3f(1.0f, 0.57f, 0.16f), 0.8f);
    /**
     * The beam charges for 18 ticks (12 in eye phase two), then stays live for 180 ticks. During
     * that time a given player can be damaged at most once every 8 ticks, which beamHitAfter
     * enforces.
     */
    private static final int BEAM_CHARGE_TICKS = 18;
    private static final int BEAM_ACTIVE_TICKS = 180;
    private static final int BEAM_HIT_INTERVAL = 8;
    /**
     * This is how long the eye stays OPEN after a successful descent. The blink window that waits
     * for a pupil hit is the same length.
     */
    private static final int EYE_OVERHEAT_TICKS = 80;
    private static final int EYE_BLINK_TICKS = 80;
    public static final int EYE_DEATH_TICKS = 48;
    /**
     * Maximum degrees per tick that trackBeam may turn the eye while the beam is live. The charge
     * speed is much higher, so the beam locks on before it strikes.
     */
    private static final float BEAM_TRACK_SPEED = 0.80f;
    private static final float BEAM_TRACK_SPEED_PHASE_TWO = 1.35f;
    private static final float BEAM_CHARGE_TRACK_SPEED = 3.50f;
    /**
     * Blocks moved per tick during a rush. The same value, squared, decides when the last step
     * snaps straight onto the target.
     */
    private static final double DASH_SPEED = 2.1;
    /**
     * Damage type key exposed for the primeval fight. This class never uses it itself.
     */
    public static final ResourceKey<DamageType> PRIMEVAL_ANVIL_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("velnelia", "primeval_anvil"));
    private static final ResourceKey<DamageType> BEAM_DAMAGE_TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("velnelia", "eye_time_beam"));

    /**
     * BlockPos.ZERO means no room has been assigned. roomCenter() then falls back to the arena's
     * fixed centre, and for EYE a non-zero value marks a nested inner eye.
     */
    private static final EntityDataAccessor<BlockPos> ROOM_CENTER =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BEAM_POLARITY =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEAL =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.INT);
    /**
     * Holds a single "Cues" list that publish() rebuilds in full from `cues` every time it is
     * called. Clients decode it into clientCueList.
     */
    private static final EntityDataAccessor<CompoundTag> TELEGRAPHS =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Per-tick beam endpoints plus the server tick and the beam's shownAt. Clients use them to
     * interpolate between updates.
     */
    private static final EntityDataAccessor<CompoundTag> EYE_TRACE =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Integer> PRIMEVAL_STAGE =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.INT);
    /**
     * Only one of primeval and oracle is non-null, chosen by the arena, and the rest of the class
     * branches on which one it is.
     */
    private final GridBossArenas.Arena arena;
    private final PrimevalFight primeval;
    private final ForthcomingFight oracle;
    /**
     * UUID of the real boss this mirage copies. oracleController resolves it each time it is
     * needed, and the mirage discards itself once the owner cannot be found alive.
     */
    private UUID mirageOwner;
    private static final EntityDataAccessor<Boolean> ORACLE_MIRAGE =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> ORACLE_STATE =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> ORACLE_MOTION =
            SynchedEntityData.defineId(GridBoss.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Server-side motion for the shuffle. Clients rebuild their own copy from ORACLE_MOTION.
     */
    private OracleMotion oracleMotion;
    /**
     * arenaChecked makes tick() call GridBossArenas.reconcile only once. arenaDuplicate stops
     * remove() from shutting down a primeval fight that belongs to another boss.
     */
    private boolean arenaChecked;
    private boolean arenaDuplicate;
    /**
     * One part per entry in PrimevalArena.MASK_FACES, present only for STASIS. Their ids follow
     * the boss id, which keeps them consecutive.
     */
    private final PrimevalMaskPart[] masks;
    public static final float PRIMEVAL_SPELL_POWER = 3f;
    public static final int PRIMEVAL_DEATH_TICKS = 92;
    public static final int PRIMEVAL_GLASS_BREAK = 38;
    /**
     * The boss bar exists only outside STASIS. Any code that uses it directly, such as updateBar,
     * runs only on the other arenas' paths.
     */
    private final ServerBossEvent bar;
    /**
     * This field is non-null only while castPrimevalSpell is inside spell.onCast.
     */
    private Vec3 primevalSpellTarget;
    private final AnimatableInstanceCache animations = GeckoLibUtil.createInstanceCache(this);
    /**
     * Server-side list of active telegraphs. Every change has to be followed by publish() or
     * clients will not see it.
     */
    private final List<GridBossCue> cues = new ArrayList<>();
    /**
     * Players already struck by the current beam or rush. It is cleared when a beam begins and
     * when a rush starts.
     */
    private final Set<UUID> contacted = new HashSet<>();
    /**
     * Per-player stasis charge. Entries are removed when the charge reaches zero, when stasis
     * triggers, or when the player stops participating.
     */
    private final Map<UUID, Integer> stasis = new HashMap<>();
    /**
     * The game tick until which a player ignores stasis fields after being stopped.
     */
    private final Map<UUID, Long> stasisImmunity = new HashMap<>();
    /**
     * Game tick at which the current mode ends. The cycle only moves forward when now reaches it.
     */
    private long next;
    /**
     * The last game tick the built-in cycle ran. A gap of more than 2 ticks triggers resetCycle.
     */
    private long lastTick;
    /**
     * Consecutive ticks with no participants.
     */
    private int abandoned;
    /**
     * Incremented on every eye plan. Bit 0 picks the face colour and bit 1 picks the beam colour.
     */
    private int round;
    private int rushes;
    private boolean sealBroken;
    /**
     * The DASH cue that advanceRush is currently following.
     */
    private GridBossCue dash;
    /**
     * The live beam cue. While it exists and has not expired, tick() steers and republishes it
     * every tick.
     */
    private GridBossCue beam;
    private EyeBeam.Line beamTrace;
    private EyeBeam.Line previousBeamTrace;
    /**
     * Client-side blend state: the tick the last trace arrived, its server tick, the beam it
     * belongs to, and how many ticks to spread the lerp over.
     */
    private int beamTraceReceivedAt;
    private long beamTraceTick;
    private long beamTraceShownAt = Long.MIN_VALUE;
    private int beamBlendTicks = 1;
    private List<GridBossCue> clientCueList = List.of();
    /**
     * Glide endpoints and start tick. Progress is measured against `next`, which mode() sets as
     * the glide's end.
     */
    private Vec3 glideStart;
    private Vec3 glideEnd;
    private long glideStartedAt;
    /**
     * Game tick before which the beam may not damage each player again.
     */
    private final Map<UUID, Long> beamHitAfter = new HashMap<>();
    /**
     * Grate block positions placed by EyeGrating. clearGrates removes only those that are still
     * grates.
     */
    private final Set<BlockPos> grates = new HashSet<>();

    /**
     * Builds the arena-specific helpers before anything else reads them: the fight, then the
     * masks, which need the fight, then the bar. With no AI, no gravity and persistence set, the
     * boss stays put until fight code moves it.
     */
    public GridBoss(EntityType<? extends GridBoss> type,
                    Level level,
                    GridBossArenas.Arena arena) {
        super(type, level);
        this.arena = arena;
        this.primeval = arena == GridBossArenas.Arena.STASIS ? new PrimevalFight(this) : null;
        this.oracle = arena == GridBossArenas.Arena.TACHYON ? new ForthcomingFight(this) : null;
        this.masks = primeval == null ? null : PrimevalArena.MASK_FACES.stream()
                .map(side -> new PrimevalMaskPart(this, side)).toArray(PrimevalMaskPart[]::new);
        if (masks != null) {
            // Reserve consecutive ids for the boss and each of its mask parts
            setId(ENTITY_COUNTER.getAndAdd(masks.length + 1) + 1);
            updateMasks();
        }
        // STASIS gets no bar, so every direct use of `bar` sits on a path that excludes the
        // primeval fight.
        this.bar = primeval != null
                ? null
                : new ServerBossEvent(Component.translatable(arena.titleKey()), barColor(), BossEvent.BossBarOverlay.PROGRESS);
        setPersistenceRequired();
        setNoAi(true);
        setNoGravity(true);
        this.xpReward = arena == GridBossArenas.Arena.EYE ? 8670 : 12895;
    }

    /**
     * Base stats per arena: TACHYON gets 600 health and 20 armour, EYE 500 and 15, STASIS 500 and
     * 10. STASIS also gets PRIMEVAL_SPELL_POWER as spell power. All three get full knockback
     * resistance and a follow range of 40.
     */
    public static AttributeSupplier.Builder attributes(GridBossArenas.Arena arena) {
        AttributeSupplier.Builder attributes = Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, arena == GridBossArenas.Arena.TACHYON ? 600.0 : 500.0)
                .add(Attributes.ARMOR, arena == GridBossArenas.Arena.EYE ? 15.0
                        : arena == GridBossArenas.Arena.STASIS ? 10.0 : 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0);
        if (arena == GridBossArenas.Arena.STASIS) {
            attributes.add(AttributeRegistry.SPELL_POWER, PRIMEVAL_SPELL_POWER);
        }
        return attributes;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROOM_CENTER, BlockPos.ZERO)
                .define(MODE, 0)
                .define(SEAL, 0)
                .define(BEAM_POLARITY, 0)
                .define(TELEGRAPHS, new CompoundTag())
                .define(EYE_TRACE, new CompoundTag())
                .define(PRIMEVAL_STAGE, 0)
                .define(ORACLE_STATE, new CompoundTag())
                .define(ORACLE_MOTION, new CompoundTag())
                .define(ORACLE_MIRAGE, false);
    }

    public GridBossArenas.Arena arena() {
        return arena;
    }

    /**
     * Strictly below half, unlike eyePhaseTwo, which uses at-or-below. With 600 max health, phase
     * two begins under 300.
     */
    public boolean oraclePhaseTwo() {
        return getHealth() < getMaxHealth() * 0.5f;
    }

    public boolean oracleMirage() {
        return entityData.get(ORACLE_MIRAGE);
    }

    public boolean oracleShellGame() {
        // True for a mirage copy, or while the synced oracle stage is SHUFFLE or CHOOSE.
        return oracleMirage() || oracleStage() == ForthcomingFight.SHUFFLE
                || oracleStage() == ForthcomingFight.CHOOSE;
    }

    public int oracleStage() {
        return entityData.get(ORACLE_STATE).getInt("Stage");
    }

    public int oracleSeals() {
        return entityData.get(ORACLE_STATE).getInt("Seals");
    }

    public long oracleStageAt() {
        return entityData.get(ORACLE_STATE).getLong("Since");
    }

    public int oracleReveal() {
        // Returns the stored reveal index only until RevealUntil. From that game tick on it
        // returns -1, so clients see the reveal expire without another sync.
        CompoundTag tag = entityData.get(ORACLE_STATE);
        return level().getGameTime() < tag.getLong("RevealUntil") ? tag.getInt("Reveal") : -1;
    }

    /**
     * Zero when this boss has no oracle fight. Otherwise ForthcomingFight decides the floor.
     */
    public float oracleHealthFloor() {
        return oracle == null ? 0f : oracle.floorHealth();
    }

    public void oracleRecord(ForthcomingSeals.Seal seal) {
        if (oracle != null) oracle.record(seal);
    }

    public ForthcomingCue oracleCue() {
        // A missing "Cue" key yields an empty compound, which is passed to ForthcomingCue.load as
        // is.
        return ForthcomingCue.load(entityData.get(ORACLE_STATE).getCompound("Cue"));
    }

    public ForthcomingCue oracleDodge() {
        return ForthcomingCue.load(entityData.get(ORACLE_STATE).getCompound("Dodge"));
    }

    public int oraclePageMask() {
        return entityData.get(ORACLE_STATE).getInt("Pages");
    }

    record OracleStep(Vec3 from, Vec3 to, int arc) {}

    /**
     * A shuffle path made of equal-length steps. start is a game tick, stepTicks is how long each
     * step takes, and front gives the direction of each step's outward bow.
     */
    record OracleMotion(long start, double stepTicks, Vec3 front, List<OracleStep> steps) {

        Vec3 position(double now) {
            // For example, with start 100, stepTicks 10 and now 115, progress is 1.5. That selects
            // step 1 at local 0.5, and sin(π/2)=1 gives the full lift of 4.15×arc along front. A
            // time before start clamps to step 0.
            double progress = Math.max(0, now - start) / stepTicks;
            int index = (int) progress;
            // Past the last step the position stays on the final endpoint, so callers can keep
            // sampling after the shuffle ends.
            if (index >= steps.size()) {
                return steps.getLast().to();
            }
            OracleStep step = steps.get(index);
            double local = progress - index;
            // Each step bows outward along the front axis by its arc
            Vec3 lift = front.scale(Math.sin(local * Math.PI) * 4.15 * step.arc());
            return step.from().lerp(step.to(), local).add(lift);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Start", start);
            tag.putDouble("StepTicks", stepTicks);
            writePoint(tag, "Front", front);
            ListTag list = new ListTag();
            for (OracleStep step : steps) {
                CompoundTag entry = new CompoundTag();
                writePoint(entry, "From", step.from());
                writePoint(entry, "To", step.to());
                entry.putInt("Arc", step.arc());
                list.add(entry);
            }
            tag.put("Path", list);
            return tag;
        }

        /**
         * An empty or missing Path gives null. Saving a null motion therefore writes an empty tag,
         * and clients then drop their motion.
         */
        static OracleMotion load(CompoundTag tag) {
            ListTag list = tag.getList("Path", Tag.TAG_COMPOUND);
            if (list.isEmpty()) {
                return null;
            }
            List<OracleStep> steps = list.stream().map(CompoundTag.class::cast).map(entry -> new OracleStep(
                    readPoint(entry, "From"), readPoint(entry, "To"), entry.getInt("Arc"))).toList();
            return new OracleMotion(tag.getLong("Start"), tag.getDouble("StepTicks"),
                    readPoint(tag, "Front"), steps);
        }
    }

    /**
     * Keeps the live object for the server and syncs its serialized form. Clients rebuild it in
     * onSyncedDataUpdated.
     */
    void setOracleMotion(OracleMotion motion) {
        oracleMotion = motion;
        entityData.set(ORACLE_MOTION, motion == null ? new CompoundTag() : motion.save());
    }

    public Vec3 oracleShufflePosition(double now) {
        return oracleMotion == null ? null : oracleMotion.position(now);
    }

    /**
     * Points are stored as nested X/Y/Z doubles. readPoint on a missing key yields the origin,
     * because absent compounds and doubles read as empty and zero.
     */
    private static void writePoint(CompoundTag tag, String key, Vec3 point) {
        CompoundTag part = new CompoundTag();
        part.putDouble("X", point.x);
        part.putDouble("Y", point.y);
        part.putDouble("Z", point.z);
        tag.put(key, part);
    }

    private static Vec3 readPoint(CompoundTag tag, String key) {
        CompoundTag part = tag.getCompound(key);
        return new Vec3(part.getDouble("X"), part.getDouble("Y"), part.getDouble("Z"));
    }

    /**
     * Aims from half the bounding-box height. When vulnerable, the box is rebuilt as well, because
     * makeBoundingBox turns the oracle footprint by the current yaw.
     */
    void aimOracle(Vec3 target) {
        Vec3 eye = position().add(0, getBbHeight() * 0.5, 0);
        Vec3 direction = target.subtract(eye);
        setAim((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
                (float) Math.toDegrees(Math.atan2(-direction.y, direction.horizontalDistance())));
        if (vulnerable()) {
            setBoundingBox(makeBoundingBox());
        }
    }

    void oracleSync(int stage, long since, long end, int seals, int reveal,
                    long revealUntil, ForthcomingCue cue, ForthcomingCue dodge,
                    int pages) {
        // Each sync replaces the whole state tag, so a null cue or dodge leaves no key and the
        // getters read an empty compound.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Stage", stage);
        tag.putLong("Since", since);
        tag.putLong("End", end);
        tag.putInt("Seals", seals);
        tag.putInt("Reveal", reveal);
        tag.putLong("RevealUntil", revealUntil);
        if (cue != null) {
            tag.put("Cue", cue.save());
        }
        if (dodge != null) {
            tag.put("Dodge", dodge.save());
        }
        tag.putInt("Pages", pages);
        entityData.set(ORACLE_STATE, tag);
    }

    /**
     * Called on the copy: it takes the real boss's room and current health, and position.
     * refreshDimensions runs afterwards so the box matches the mirage state.
     */
    void makeOracleMirage(GridBoss real, Vec3 position) {
        entityData.set(ORACLE_MIRAGE, true);
        entityData.set(ROOM_CENTER, real.roomCenter());
        mirageOwner = real.getUUID();
        setHealth(real.getHealth());
        setPos(position);
        refreshDimensions();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Vulnerability depends on the oracle stage, so the box is rebuilt on both sides whenever
        // the state tag changes.
        if (ORACLE_STATE.equals(key) && oracle != null) {
            setBoundingBox(makeBoundingBox());
        }
        // The remaining updates rebuild client-only views: shuffle motion, beam blending and the
        // decoded cue list.
        if (!level().isClientSide) {
            return;
        }
        if (ORACLE_MOTION.equals(key)) {
            oracleMotion = OracleMotion.load(entityData.get(ORACLE_MOTION));
        }
        if (EYE_TRACE.equals(key)) {
            receiveBeamTrace(entityData.get(EYE_TRACE));
        }
        if (TELEGRAPHS.equals(key)) {
            clientCueList = entityData.get(TELEGRAPHS).getList("Cues", Tag.TAG_COMPOUND)
                    .stream().map(CompoundTag.class::cast).map(GridBossCue::fromTag).toList();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Mirages are never written to disk. The real boss's fight is left to manage them.
        return !oracleMirage() && super.shouldBeSaved();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Allies in TACHYON are entities tagged ForthcomingFight.SUMMON_TAG and mirage bosses.
        // Every other case falls through to the vanilla team check.
        return arena == GridBossArenas.Arena.TACHYON && (other.getTags()
                .contains(ForthcomingFight.SUMMON_TAG) || other instanceof GridBoss boss
                && boss.oracleMirage()) || super.isAlliedTo(other);
    }

    public boolean nestedEye() {
        // An EYE boss counts as nested once placeInInnerEye or a loaded InnerEye tag has set a
        // room centre.
        return arena == GridBossArenas.Arena.EYE
                && !entityData.get(ROOM_CENTER).equals(BlockPos.ZERO);
    }

    public BlockPos roomCenter() {
        BlockPos center = entityData.get(ROOM_CENTER);
        // ZERO is the "unset" marker, so an arena whose real room sits at block 0,0,0 would also
        // resolve to the arena's default centre.
        return !center.equals(BlockPos.ZERO) ? center : arena.center();
    }

    public Vec3 roomMiddle() {
        return Vec3.atCenterOf(roomCenter());
    }

    /**
     * Half-extent from the room middle to the wall plane. It is used for beams, face points and
     * descent limits.
     */
    public double eyeWall() {
        return nestedEye() ? 7.5 : 9.5;
    }

    public AABB roomBounds() {
        // The nested eye uses a cube reaching 8.5 blocks from the room middle (17 wide). Other
        // bosses use the arena's own bounds moved to the room centre.
        return nestedEye()
                ? new AABB(roomMiddle(), roomMiddle()).inflate(8.5)
                : GridBossArenas.bounds(arena, roomCenter());
    }

    public PrimevalArena primevalRoom() {
        return new PrimevalArena(roomCenter());
    }

    public Vec3 primevalSpellTarget() {
        return primevalSpellTarget;
    }

    /**
     * Only works for a STASIS boss on the server. The spell is cast at its maximum level as a mob
     * cast with fresh MagicData.
     */
    void castPrimevalSpell(AbstractSpell spell, Vec3 target) {
        if (!(level() instanceof ServerLevel level) || primeval == null) {
            return;
        }
        // Rescale the base value so the effective spell power stays at the primeval level
        AttributeInstance power = getAttribute(AttributeRegistry.SPELL_POWER);
        if (power != null) {
            double current = power.getValue();
            // For example, base 3 with modifiers that lift the value to 6 becomes base 1.5, which
            // brings the value back to 3 when the modifiers scale in proportion to the base. A
            // zero value is left alone to avoid dividing by zero.
            if (current > 0.0 && Math.abs(current - PRIMEVAL_SPELL_POWER) > 1.0E-4) {
                power.setBaseValue(power.getBaseValue() * PRIMEVAL_SPELL_POWER / current);
            }
        }
        primevalSpellTarget = target;
        // The target is readable through primevalSpellTarget() only during onCast. The finally
        // block clears it even if the cast throws.
        try {
            spell.onCast(level, spell.getMaxLevel(), this, CastSource.MOB, new MagicData());
        } finally {
            primevalSpellTarget = null;
        }
    }

    public void trackPrimevalSpellEntity(Entity entity) {
        if (primeval != null) {
            primeval.trackSpellEntity(entity);
        }
    }

    /**
     * Looks at the point raised by the boss's eye height.
     */
    void aimPrimevalTelekinesis(Vec3 target) {
        lookAtPoint(target.add(0.0, getEyeHeight(), 0.0));
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // In its own arena a STASIS boss only accepts effects while vulnerable. Outside the arena,
        // or for other arenas, the vanilla rules apply.
        return (primeval == null || !GridBossArenas.hosts(this) || vulnerable()) && super.canBeAffected(effect);
    }

    public EyeBeam.Line eyeBeam(Vec3 eye, float pitch, float yaw) {
        // The trace stops 0.04 short of the wall plane, so the beam ends just inside the room.
        return EyeBeam.trace(eye, pitch, yaw, roomMiddle(), eyeWall() - 0.04);
    }

    /**
     * Requires a live `beam`, because its shownAt tags the trace. This lets clients tell two beams
     * apart even when their ticks are close.
     */
    private void publishBeamTrace(long now) {
        beamTrace = eyeBeam(position(), getXRot(), getYRot());
        CompoundTag tag = new CompoundTag();
        tag.putLong("Tick", now);
        tag.putLong("ShownAt", beam.shownAt());
        writePoint(tag, "Start", beamTrace.start());
        writePoint(tag, "End", beamTrace.end());
        entityData.set(EYE_TRACE, tag);
    }

    private void receiveBeamTrace(CompoundTag tag) {
        long shownAt = tag.getLong("ShownAt");
        long sequence = tag.getLong("Tick");
        Vec3 start = readPoint(tag, "Start");
        EyeBeam.Line trace = new EyeBeam.Line(start, readPoint(tag, "End"));
        // Lerping starts from the old trace only when it belongs to the same beam. A new beam uses
        // its first trace as both ends, so it never sweeps in from the last beam.
        previousBeamTrace = beamTrace != null && beamTraceShownAt == shownAt ? beamTrace : trace;
        // The tick gap since the last update, clamped to 1–3. Updates every tick blend over 1
        // tick, and a gap of 5 ticks blends over 3.
        beamBlendTicks = Math.clamp(sequence - beamTraceTick, 1, 3);
        beamTraceTick = sequence;
        beamTraceShownAt = shownAt;
        beamTraceReceivedAt = tickCount;
        beamTrace = trace;
    }

    public EyeBeam.Line renderedEyeBeam(GridBossCue cue, float partialTick) {
        // Before any trace for this cue has arrived, the static endpoints stored in the cue are
        // drawn.
        if (beamTrace == null || cue.shownAt() != beamTraceShownAt) {
            return new EyeBeam.Line(cue.start(), cue.end());
        }
        // For example, with a blend of 2 ticks and 1.5 ticks since arrival, progress is 0.75 of
        // the way from the previous trace to the current one.
        float progress = Mth.clamp((tickCount + partialTick - beamTraceReceivedAt) / beamBlendTicks,
                0f, 1f);
        return new EyeBeam.Line(previousBeamTrace.start().lerp(beamTrace.start(), progress),
                previousBeamTrace.end().lerp(beamTrace.end(), progress));
    }

    /**
     * Sets the nested room first, because returnToHome and roomMiddle read it. The next action is
     * then held back 60 ticks.
     */
    public void placeInInnerEye(BlockPos roomCenter) {
        entityData.set(ROOM_CENTER, roomCenter);
        returnToHome();
        setAim(0.0f, 0.0f);
        next = level().getGameTime() + 60L;
    }

    /**
     * Moves the room to a displaced copy of this boss's arena and homes the boss there.
     */
    public void placeInIsolatedArena(BlockPos roomCenter) {
        entityData.set(ROOM_CENTER, roomCenter);
        placeIn(arena);
    }

    public boolean containsCombatant(Vec3 position) {
        return nestedEye() ? roomBounds().contains(position)
                : GridBossArenas.contains(arena, roomCenter(), position);
    }

    private Vec3 eyeFace(Direction side, double inset) {
        // A point on the given wall, inset from the wall plane toward the room middle.
        return roomMiddle().relative(side, eyeWall() - inset);
    }

    DamageSource beamDamage() {
        // Looks the beam type up in the registry on every call. If the damage type is not
        // registered, getHolderOrThrow throws.
        return new DamageSource(registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(BEAM_DAMAGE_TYPE), this);
    }

    public boolean vulnerable() {
        // The oracle and the primeval boss are vulnerable in their fights' OPEN stages. Everything
        // else is vulnerable only in OPEN mode.
        if (oracle != null) {
            return oracleStage() == ForthcomingFight.OPEN;
        }
        return arena == GridBossArenas.Arena.STASIS
                ? entityData.get(PRIMEVAL_STAGE) == PrimevalFight.OPEN
                : entityData.get(MODE) == OPEN;
    }

    public boolean primevalClimbing() {
        return arena == GridBossArenas.Arena.STASIS
                && entityData.get(PRIMEVAL_STAGE) == PrimevalFight.CLIMB;
    }

    @Override
    public boolean isMultipartEntity() {
        return masks != null;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return masks;
    }

    /**
     * Keeps the mask ids at boss id + 1, + 2 and so on, matching the block reserved in the
     * constructor. The client relies on this when it assigns ids from the spawn packet.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        if (masks != null) {
            for (int index = 0; index < masks.length; index++) {
                masks[index].setId(id + index + 1);
            }
        }
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        // After the client places the boss from the spawn packet, the masks are moved onto it.
        super.recreateFromPacket(packet);
        updateMasks();
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        updateMasks();
    }

    @Override
    protected AABB makeBoundingBox() {
        // Only the real, exposed oracle gets the custom box. Mirages and guarded phases use the
        // default dimensions.
        if (oracle == null || oracleMirage() || !vulnerable()) {
            return super.makeBoundingBox();
        }
        // Fit an axis-aligned box around the rotated footprint of the exposed oracle
        float yaw = -getYRot() * Mth.DEG_TO_RAD;
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double x : new double[] { -1.595, 0.635 }) {
            for (double z : new double[] { -1.105, 1.255 }) {
                Vec3 local = new Vec3(x * ORACLE_SCALE, 0.0, z * ORACLE_SCALE).yRot(yaw);
                minX = Math.min(minX, local.x);
                maxX = Math.max(maxX, local.x);
                minZ = Math.min(minZ, local.z);
                maxZ = Math.max(maxZ, local.z);
            }
        }
        return new AABB(getX() + minX, getY(), getZ() + minZ,
                getX() + maxX, getY() + 7.92, getZ() + maxZ);
    }

    private void updateMasks() {
        if (masks == null) {
            return;
        }
        for (PrimevalMaskPart mask : masks) {
            mask.followParent();
        }
    }

    @Override
    public boolean isPickable() {
        // In its own arena the STASIS boss can be targeted only while vulnerable.
        return super.isPickable()
                && (primeval == null || !GridBossArenas.hosts(this) || vulnerable());
    }

    public int primevalColor() {
        return PrimevalFight.color(seal());
    }

    void primevalState(int seal, int stage) {
        entityData.set(SEAL, seal);
        entityData.set(PRIMEVAL_STAGE, stage);
    }

    void primevalWarnings(List<GridBossCue> warnings) {
        // The primeval fight supplies its whole warning set. The list is replaced rather than
        // merged, then published.
        cues.clear();
        cues.addAll(warnings);
        publish();
    }

    void primevalRewind(ServerPlayer player) {
        // The rewind only reaches players who are currently participating.
        if (primeval != null && isParticipant(player)) {
            primeval.rewind(player);
        }
    }


    public boolean dashing() {
        return entityData.get(MODE) == RUSH;
    }

    public int seal() {
        return entityData.get(SEAL);
    }

    public int beamPolarity() {
        return entityData.get(BEAM_POLARITY);
    }

    public boolean awaitingPupilHit() {
        return entityData.get(MODE) == EYE_BLINK;
    }

    public boolean eyePhaseTwo() {
        // At or below half health, and only in the EYE arena. With 500 max health, phase two
        // starts at 250.
        return arena == GridBossArenas.Arena.EYE && getHealth() <= getMaxHealth() * 0.5f;
    }

    public List<GridBossCue> clientCues() {
        return clientCueList;
    }

    /**
     * Homes the boss and resets its facing. Copying the rotations into their previous-tick fields
     * stops clients from interpolating a spin. The first action comes 70 ticks later.
     */
    public void placeIn(GridBossArenas.Arena nextArena) {
        if (nextArena != arena) {
            throw new IllegalArgumentException("Boss and arena do not match");
        }
        returnToHome();
        if (primeval != null) {
            setAim(0.0f, 0.0f);
        } else {
            // Non-primeval bosses face the arena exit, moved by the room offset and raised 1.2
            // blocks.
            lookAtPoint(Vec3.atCenterOf(nextArena.exit()).add(arenaOffset()).add(0.0, 1.2, 0.0));
        }
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
        this.next = level().getGameTime() + 70L;
    }

    /**
     * EYE centres its box on the room middle, TACHYON stands 2.45 above the floor centre, and
     * STASIS stands at the primeval boss feet position. Motion is zeroed in every case.
     */
    private void returnToHome() {
        Vec3 middle = roomMiddle();
        if (arena == GridBossArenas.Arena.EYE) {
            placeCenter(middle);
        } else if (arena == GridBossArenas.Arena.TACHYON) {
            setPos(new ForthcomingArena(roomCenter()).floorCenter().add(0.0, 2.45, 0.0));
        } else {
            setPos(primevalRoom().bossFeet());
        }
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The translation from the arena's default centre to this room, which lets arena-space
     * geometry be reused in displaced copies. A default centre at x 0 and a room at x 1000 give an
     * offset of (1000,0,0).
     */
    private Vec3 arenaOffset() {
        return Vec3.atLowerCornerOf(roomCenter().subtract(arena.center()));
    }

    private Vec3 clampFloor(Vec3 position, double padding) {
        // Moves the point into arena space, clamps it to the floor with the given padding, then
        // moves it back into the room.
        Vec3 offset = arenaOffset();
        return arena.clampFloor(position.subtract(offset), padding).add(offset);
    }

    private Vec3 sealPosition() {
        return arena.seal(seal()).add(arenaOffset());
    }

    private void placeCenter(Vec3 center) {
        // The entity position is at the feet, so half the box height is subtracted to put the box
        // centre on the given point.
        setPos(center.x, center.y - getBbHeight() * 0.5, center.z);
    }

    @Override
    public boolean isOutsideTime() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
        // The primeval and oracle bosses never push entities they overlap.
        if (primeval == null && oracle == null) {
            super.pushEntities();
        }
    }

    @Override
    public void travel(Vec3 direction) {
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The guard applies only to the oracle in its own arena outside the exposed stage. Kill
        // and void damage always get through to super.
        if (oracle != null && GridBossArenas.hosts(this) && !vulnerable()) {
            if (!oracleAdministrativeDamage(source)) {
                ForthcomingFight owner = oracleController();
                // Damage stays possible when the controlling fight can choose this source, or when
                // a player hits the real boss. Either way, hurt() then decides whether it selects,
                // evades or deals damage.
                if (owner == null || !(owner.canChoose(source)
                        || source.getEntity() instanceof ServerPlayer && !oracleMirage())) {
                    return true;
                }
            }
        }
        return super.isInvulnerableTo(source);
    }

    private boolean oracleAdministrativeDamage(DamageSource source) {
        return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    private ForthcomingFight oracleController() {
        if (!oracleMirage()) {
            return oracle;
        }
        // A mirage resolves its owner through the server level. It returns null on the client,
        // when no UUID is set, or when the owner is gone or dead.
        return level() instanceof ServerLevel level && mirageOwner != null
                && level.getEntity(mirageOwner) instanceof GridBoss owner && owner.isAlive()
                ? owner.oracle : null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Oracle path, in order: administrative damage, then fight selection, then mirage refusal,
        // then evasion while guarded, and only then real damage.
        if (oracle != null && level() instanceof ServerLevel level && GridBossArenas.hosts(this)) {
            if (oracleAdministrativeDamage(source)) {
                // A mirage hit by kill or void damage is discarded instead of dying.
                if (oracleMirage()) {
                    discard();
                    return true;
                }
                return super.hurt(source, amount);
            }
            ForthcomingFight owner = oracleController();
            // A positive hit that the fight can choose is handed to ForthcomingFight.select and
            // reported as handled, so no health is lost here.
            if (owner != null && amount > 0f && owner.canChoose(source)) {
                owner.select(level, this, source);
                return true;
            }
            if (oracleMirage()) {
                return false;
            }
            if (!vulnerable()) {
                // While guarded, a positive hit makes the oracle evade and does no damage.
                if (amount > 0f) oracle.evade(level, source);
                return false;
            }
            // Damage requires an attacker who is not allied and stands inside the room. After a
            // hit, afterHit runs whether or not super accepted the damage.
            if (source.getEntity() != null && !isAlliedTo(source.getEntity())
                    && containsCombatant(source.getEntity().position())) {
                boolean hurt = super.hurt(source, amount);
                oracle.afterHit(level);
                return hurt;
            }
            return false;
        }
        // The primeval boss routes everything except kill and void damage through hurtPrimeval
        // with no mask part.
        if (primeval != null && GridBossArenas.hosts(this)
                && !source.is(DamageTypes.GENERIC_KILL)
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return hurtPrimeval(source, amount, null);
        }
        // Damage that bypasses invulnerability, or a boss outside its arena, takes the vanilla
        // path.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !GridBossArenas.hosts(this)) {
            return super.hurt(source, amount);
        }
        // During the blink, only a participating player whose hit the pupil test accepts does
        // damage. Every other hit is refused.
        if (awaitingPupilHit()) {
            if (level() instanceof ServerLevel
                    && source.getEntity() instanceof ServerPlayer player
                    && isParticipant(player) && strikesPupil(source, player)) {
                if (!super.hurt(source, amount)) return false;
                // The polarity is cleared before the descent starts, so the beam colour goes off
                // as soon as the pupil is hit.
                entityData.set(BEAM_POLARITY, 0);
                if (isAlive()) startEyeDescent(player, level().getGameTime());
                return true;
            }
            return false;
        }
        // Otherwise the boss must be OPEN, and the attacker's box centre must lie inside the room.
        if (!vulnerable() || source.getEntity() == null
                || !containsCombatant(source.getEntity().getBoundingBox().getCenter())) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * Accepts only a live, non-spectator player inside the room whose hit the primeval fight
     * allows. `part` is the mask that was struck, or null for the body. Health is taken before
     * primeval.hit runs.
     */
    boolean hurtPrimeval(DamageSource source, float amount, PrimevalMaskPart part) {
        if (!(level() instanceof ServerLevel level)
                || !(source.getEntity() instanceof ServerPlayer player)
                || !player.isAlive() || player.isSpectator()
                || !containsCombatant(GridGravity.body(player))
                || !primeval.canHit(source, player, part)
                || !super.hurt(source, amount)) {
            return false;
        }
        primeval.hit(level);
        return true;
    }

    /**
     * The pupil is the start of the eye's own beam trace, facing along the boss's rotation.
     */
    private boolean strikesPupil(DamageSource source, ServerPlayer player) {
        Vec3 eye = eyeBeam(position(), getXRot(), getYRot()).start();
        Vec3 forward = Vec3.directionFromRotation(getXRot(), getYRot());
        // A projectile is tested along its velocity, with a reach of its speed plus the boss
        // width.
        if (source.getDirectEntity() instanceof Projectile projectile) {
            Vec3 velocity = projectile.getDeltaMovement();
            return EyeBeam.hitsPupil(eye, forward, projectile.position(), velocity.normalize(),
                    velocity.length() + getBbWidth());
        }
        // A direct melee hit or spell damage is tested along the player's look. Spells get at
        // least 32 blocks of reach, melee gets the player's interaction range.
        return (source.getDirectEntity() == player || isSpellDamage(source))
                && EyeBeam.hitsPupil(eye, forward, player.getEyePosition(), player.getLookAngle(),
                Math.max(player.entityInteractionRange(), isSpellDamage(source) ? 32.0 : 0.0));
    }

    private static boolean isSpellDamage(DamageSource source) {
        return source instanceof SpellDamageSource;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level,
                                       DamageSource source,
                                       boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Rewards drop only for a boss killed in its own arena after being recently hit by a
        // player.
        if (!GridBossArenas.hosts(this) || !recentlyHit) {
            return;
        }
        spawnAtLocation(new ItemStack(ChronoItemRegistry.CHRONOMALY_SHARD.get(), 8));
        if (arena == GridBossArenas.Arena.STASIS) {
            spawnAtLocation(GridBlocks.STASIS_CORE.get());
        }
        if (arena == GridBossArenas.Arena.TACHYON) {
            spawnAtLocation(GridBlocks.TACHYON_CORE.get());
        }
        switch (arena) {
            case EYE -> {
                spawnAtLocation(ChronoItemRegistry.TIMELESS_WATCHER.get());
                spawnAtLocation(new ItemStack(ChronoItemRegistry.TESSERACT_FACE.get(), 2 + random.nextInt(3)));
            }
            case STASIS -> dropArenaRewards(level, ChronoItemRegistry.TIME_SAND.get());
            case TACHYON -> dropArenaRewards(level, ChronoItemRegistry.UNWRITTEN_PAGE.get());
        }
    }

    private void dropArenaRewards(ServerLevel level,
                                  Item reward) {
        // STASIS scatters over the round primeval floor. TACHYON scatters over the square floor of
        // its arena, 32 blocks in half-size.
        PrimevalArena primeval = arena == GridBossArenas.Arena.STASIS
                ? primevalRoom() : null;
        Vec3 center = primeval == null
                ? new ForthcomingArena(roomCenter()).floorCenter()
                : primeval.middle().with(Direction.Axis.Y, primeval.floorTop());
        double limit = primeval == null
                ? 32.0
                : PrimevalArena.innerRadius(-21) - 1.25;
        // Drops 7–11 items on a golden-angle spiral. The radius limit×√((i+0.5)/count) gives each
        // item an equal share of the area.
        int count = 7 + random.nextInt(5);
        // Golden-angle spiral spreads the drops evenly over the floor
        double offset = random.nextDouble() * Math.TAU;
        double increment = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int index = 0; index < count; index++) {
            double angle = offset + increment * index;
            double localX = Math.cos(angle);
            double localZ = Math.sin(angle);
            double radius = limit * Math.sqrt((index + 0.5) / count);
            if (primeval == null) {
                // Dividing by the larger of |cos| and |sin| stretches the disc onto the square
                // floor. At 45° the radius grows by about 1.41, so the item reaches the corner.
                radius /= Math.max(Math.abs(localX), Math.abs(localZ));
            }
            Vec3 landing = center.add(localX * radius, 0.0, localZ * radius);
            // Items start 9–14 blocks above the floor. In the primeval room they are capped half a
            // block under the ceiling above their landing point.
            double dropY = center.y + 9.0 + random.nextDouble() * 5.0;
            if (primeval != null) {
                dropY = Math.min(dropY, primeval.ceilingAbove(landing) - 0.5);
            }
            // Loads the landing chunk so the item entity can be added there.
            level.getChunkAt(BlockPos.containing(landing));
            ItemEntity item = new ItemEntity(level, landing.x, dropY, landing.z,
                    new ItemStack(reward));
            item.setDeltaMovement(0.0, -0.08, 0.0);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Each branch checks `dead`, so the cleanup runs only when super.die actually marked the
        // boss dead.
        if (dead && primeval != null && level() instanceof ServerLevel level
                && GridBossArenas.hosts(this)) {
            primeval.stop(level, true);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.HOSTILE, 2.0f, 0.58f);
        }
        if (dead && arena == GridBossArenas.Arena.TACHYON
                && GridBossArenas.hosts(this)
                && level() instanceof ServerLevel level) {
            bar.removeAllPlayers();
            // Only the real oracle clears the fight, switches it to the DYING stage for the death
            // timeline and marks the arena defeated.
            if (!oracleMirage()) {
                oracle.clear(level);
                oracle.state(ForthcomingFight.DYING, level.getGameTime(),
                        ORACLE_DEATH_TICKS);
                new ForthcomingArena(roomCenter()).markDefeated(level);
                level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.HOSTILE, 1.6f, 0.56f);
            }
        }
        // A defeated nested eye removes its grates and tells GridEyeRooms that its room is
        // cleared.
        if (dead && nestedEye() && level() instanceof ServerLevel level) {
            clearGrates();
            GridEyeRooms.defeat(level, roomCenter());
        }
    }

    @Override
    protected void tickDeath() {
        if (primeval != null && GridBossArenas.hosts(this)) {
            tickPrimevalDeath();
            return;
        }
        if (oracle != null && !oracleMirage() && GridBossArenas.hosts(this)) {
            tickOracleDeath();
            return;
        }
        if (arena != GridBossArenas.Arena.EYE) {
            super.tickDeath();
            return;
        }
        deathTime++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // On the first death tick the grates, bar, cues and beam colour are cleared, so clients
        // stop drawing attacks.
        if (deathTime == 1) {
            clearGrates();
            bar.removeAllPlayers();
            cues.clear();
            publish();
            entityData.set(BEAM_POLARITY, 0);
        }
        Vec3 center = getBoundingBox().getCenter();
        // Two bursts of both beam colours come at ticks 12 and 32, the second with half the
        // spread. A flash and a crack sound follow at 34, and the entity is removed at 48.
        if (deathTime == 12 || deathTime == 32) {
            double spread = deathTime == 12 ? 1.7 : 0.85;
            level.sendParticles(AZURE_BEAM_DUST, center.x, center.y, center.z,
                    28, spread, spread, spread, 0.11);
            level.sendParticles(AMBER_BEAM_DUST, center.x, center.y, center.z,
                    28, spread, spread, spread, 0.11);
        }
        if (deathTime == 34) {
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                    44, 0.35, 0.35, 0.35, 0.25);
            level.playSound(null, blockPosition(), ChronoSounds.TEMPORAL_CRACK.get(),
                    SoundSource.HOSTILE, 1.5f, 0.67f);
        }
        if (deathTime >= EYE_DEATH_TICKS && !isRemoved()) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    private void tickOracleDeath() {
        deathTime++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        ForthcomingArena room = new ForthcomingArena(roomCenter());
        Vec3 center = position().add(0.0, getBbHeight() * 0.58, 0.0);
        // Tick 8 gives a small crack. Tick 18 gives the shatter, with many more particles, a blue
        // impact and an explosion sound.
        if (deathTime == 8 || deathTime == ORACLE_SHATTER_TICKS) {
            boolean shatter = deathTime == ORACLE_SHATTER_TICKS;
            level.sendParticles(AZURE_BEAM_DUST, center.x, center.y, center.z,
                    shatter ? 95 : 25, 1.6, 1.6, 1.6, shatter ? 0.28 : 0.09);
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                    shatter ? 58 : 12, 0.72, 0.87, 0.72, 0.33);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.HOSTILE, 2.0f, shatter ? 0.64f : 1.2f);
            if (shatter) {
                TimeParadoxEntity.spawnBlueImpact(level, center, 3.8f);
                level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.3f, 1.2f);
            }
        }
        // The page-turn pitch falls as the death goes on: about 1.30 at tick 20, 1.23 at 28 and
        // 1.08 at 44.
        if (deathTime == 20 || deathTime == 28 || deathTime == 44) {
            level.playSound(null, blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.HOSTILE, 1.2f, 1.48f - deathTime * 0.009f);
        }
        // At tick 94 the arena finishes before the boss is removed.
        if (deathTime >= ORACLE_DEATH_TICKS) {
            room.finish(level);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    private void tickPrimevalDeath() {
        deathTime++;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        PrimevalArena room = primevalRoom();
        Vec3 center = position().add(0.0, 7.7, 0.0);
        // Glass cracks come at ticks 16 and 30, and a louder break at 38. Sand then pours from
        // tick 38 through 82.
        if (deathTime == 16 || deathTime == 30 || deathTime == PRIMEVAL_GLASS_BREAK) {
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                    deathTime == PRIMEVAL_GLASS_BREAK ? 60 : 20, 3.4, 3.1, 3.4, 0.18);
            level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE,
                    2.0f, deathTime == PRIMEVAL_GLASS_BREAK ? 0.68f : 1.38f);
        }
        if (deathTime >= PRIMEVAL_GLASS_BREAK && deathTime <= 82) {
            level.sendParticles(ChronoParticleRegistry.TEMPORAL_SAND_GRAIN.get(),
                    center.x, center.y - 3.0, center.z, 36, 1.45, 2.1, 1.45, 0.36);
            if ((deathTime & 3) == 0) {
                BlockParticleOption sand = new BlockParticleOption(ParticleTypes.BLOCK,
                        GridBlocks.PRIMEVAL_VICTORY_SAND.get().defaultBlockState());
                level.sendParticles(sand, center.x, center.y - 4.0, center.z,
                        12, 1.1, 1.7, 1.1, 0.18);
                // Every fourth tick the sand radius grows by 2.2 blocks. It is 2.0 at tick 40,
                // 17.4 at tick 68, and capped at 18 from tick 70.
                double covered = Math.min(18.0, 2.0 + (deathTime - PRIMEVAL_GLASS_BREAK) * 0.55);
                level.sendParticles(sand, center.x, room.floorTop() + 0.2, center.z,
                        52, covered * 0.62, 0.14, covered * 0.62, 0.24);
                room.spreadVictorySand(level, covered);
            }
        }
        // At tick 92 the victory room is finished and the boss is removed.
        if (deathTime >= PRIMEVAL_DEATH_TICKS) {
            room.finishVictory(level);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Removes an extra boss for the same arena along with what its fight owns. The flag stops
     * remove() from stopping a primeval fight, because arenaDuplicate guards primeval.stop there.
     * EYE bosses are never handled here.
     */
    public void discardArenaDuplicate() {
        if (arena == GridBossArenas.Arena.EYE
                || !(level() instanceof ServerLevel level)) {
            return;
        }
        arenaDuplicate = true;
        if (primeval != null) primeval.discardOwnedEntities(level);
        if (oracle != null && !oracleMirage()) oracle.clear(level);
        discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Any destroying removal takes the placed grates down.
        if (reason.shouldDestroy()) {
            clearGrates();
        }
        if (reason.shouldDestroy()
                && primeval != null && !arenaDuplicate
                && level() instanceof ServerLevel level
                && GridBossArenas.hosts(this)) {
            primeval.stop(level, false);
        }
        // Every removal, including chunk unloads, clears the bar's player list.
        if (bar != null) {
            bar.removeAllPlayers();
        }
        if (oracle != null && !oracleMirage() && reason.shouldDestroy()
                && level() instanceof ServerLevel level) {
            oracle.clear(level);
        }
        super.remove(reason);
    }

    @Override
    public void tick() {
        // Masks follow every tick on both sides. Everything after the guard runs only for a live
        // server boss inside its arena.
        super.tick();
        updateMasks();
        if (!(level() instanceof ServerLevel level) || !GridBossArenas.hosts(this) || !isAlive()) {
            return;
        }
        // A mirage does nothing but check its owner, and discards itself once the owner is gone.
        if (oracleMirage()) {
            if (oracleController() == null) {
                discard();
            }
            return;
        }
        setDeltaMovement(Vec3.ZERO);
        long now = level.getGameTime();
        // Runs the arena reconcile once per loaded boss. It can remove this boss, and if so the
        // tick stops.
        if (arena != GridBossArenas.Arena.EYE && !arenaChecked) {
            arenaChecked = true;
            GridBossArenas.reconcile(level, arena, roomCenter());
            if (isRemoved()) return;
        }
        if (primeval != null) {
            List<ServerPlayer> players = level.players().stream()
                    .filter(this::isParticipant).toList();
            primeval.tick(level, players, now);
            return;
        }
        if (oracle != null) {
            List<ServerPlayer> players = level.players().stream()
                .filter(this::isParticipant)
                .sorted(Comparator.comparingDouble(this::distanceToSqr))
                .toList();
            updateBar(players);
            oracle.tick(level, players, now);
            return;
        }
        // Restart the cycle after a tick gap, e.g. when the chunk was unloaded
        if ((lastTick == 0 || now - lastTick > 2) && (next == 0 || lastTick != 0)) {
            resetCycle(now);
        }
        lastTick = now;
        List<ServerPlayer> players = level.players().stream()
            .filter(this::isParticipant).sorted(Comparator.comparingDouble(this::distanceToSqr)).toList();
        updateBar(players);
        if (players.isEmpty()) {
            // The cycle resets once on the first empty tick. A non-nested EYE boss with nobody in
            // the room for 160 ticks is discarded.
            if (++abandoned == 1) resetCycle(now);
            if (arena == GridBossArenas.Arena.EYE && !nestedEye() && abandoned >= 160) {
                discard();
            }
            return;
        }
        // When players come back after an empty spell, the next action waits 45 ticks.
        if (abandoned > 0) next = now + 45L;
        abandoned = 0;
        // The nearest participant is the target, because the list is sorted by distance.
        ServerPlayer target = players.getFirst();
        if (beam != null && now < beam.expiresAt()) {
            boolean phaseTwo = eyePhaseTwo();
            // Until the strike the beam turns at charge speed. After that it slows, and it tracks
            // faster in phase two.
            trackBeam(target, now < beam.strikesAt()
                    ? BEAM_CHARGE_TRACK_SPEED
                    : phaseTwo ? BEAM_TRACK_SPEED_PHASE_TWO : BEAM_TRACK_SPEED);
            publishBeamTrace(now);
            // Grating is built once, exactly 22 ticks after the beam strikes, with level 2 in
            // phase two.
            if (now == beam.strikesAt() + 22L) {
                EyeGrating.build(level, this, target, grates, phaseTwo ? 2 : 1);
            }
        }
        // Cues resolve before mode dispatch, so a cue whose strike tick is now hits even when the
        // mode changes this tick.
        resolveCues(level, players, now);
        int mode = entityData.get(MODE);
        // During the blink the eye follows its target at 2.2° per tick. The blink ends in WAIT
        // after its deadline if the pupil is not hit.
        if (mode == EYE_BLINK) {
            trackBeam(target, 2.2f);
            if (now >= next) {
                entityData.set(BEAM_POLARITY, 0);
                mode(WAIT, now + 20L);
            }
            return;
        }
        if (mode == EYE_DESCENT || mode == EYE_ASCENT) {
            advanceEyeGlide(level, target, mode, now);
            return;
        }
        if (dashing()) {
            advanceRush(level, players, now);
            return;
        }
        // Modes driven by deadlines only move on once `next` is reached. The glide, blink and rush
        // above advance every tick instead.
        if (now < next) return;
        switch (entityData.get(MODE)) {
            case WAIT -> plan(level, target, now);
            case WINDUP -> endWindup(level, players, now);
            case OPEN -> resetAfterOpening(now);
            default -> {
            }
        }
    }

    /**
     * A participant is a live, non-creative, non-spectator player whose gravity-adjusted body is
     * inside the room.
     */
    private boolean isParticipant(ServerPlayer player) {
        return player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && containsCombatant(GridGravity.body(player));
    }

    private void updateBar(List<ServerPlayer> players) {
        // The bar is white while vulnerable, yellow in eye phase two, and the arena colour
        // otherwise. Its viewers are kept equal to the current participants.
        bar.setProgress(getHealth() / getMaxHealth());
        bar.setColor(vulnerable() ? BossEvent.BossBarColor.WHITE
                : eyePhaseTwo() ? BossEvent.BossBarColor.YELLOW
                : barColor());
        // Iterates over a copy, because removing players changes the bar's own set.
        for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
            if (!players.contains(player)) {
                bar.removePlayer(player);
            }
        }
        for (ServerPlayer player : players) {
            if (!bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            }
        }
    }

    private BossEvent.BossBarColor barColor() {
        return switch (arena) {
            case STASIS -> BossEvent.BossBarColor.YELLOW;
            case EYE -> BossEvent.BossBarColor.PURPLE;
            case TACHYON -> BossEvent.BossBarColor.BLUE;
        };
    }

    /**
     * Back to a clean WAIT: grates, beam, cues, stasis tracking, rush count and seal flag are all
     * cleared, and the boss returns home. The next plan comes 52 ticks later.
     */
    private void resetCycle(long now) {
        clearGrates();
        beam = null;
        entityData.set(BEAM_POLARITY, 0);
        returnToHome();
        cues.clear();
        publish();
        stasis.clear();
        stasisImmunity.clear();
        dash = null;
        rushes = 0;
        sealBroken = false;
        mode(WAIT, now + 52L);
    }

    private void resetAfterOpening(long now) {
        // After an opening, EYE glides back to the middle over 32 ticks and returns to WAIT when
        // it arrives.
        if (arena == GridBossArenas.Arena.EYE) {
            startEyeGlide(roomMiddle(), EYE_ASCENT, now, 32);
            return;
        }
        if (arena == GridBossArenas.Arena.STASIS) {
            // The STASIS seal cycles 0→1→2→0, and this also picks which mask animation plays.
            entityData.set(SEAL, (seal() + 1) % 3);
        }
        rushes = 0;
        sealBroken = false;
        mode(WAIT, now + (arena == GridBossArenas.Arena.STASIS ? 55 : 24));
    }

    private void plan(ServerLevel level, ServerPlayer target, long now) {
        // Builds the attack for this arena, then publishes the new cues and plays a tick sound,
        // pitched higher for TACHYON.
        switch (arena) {
            case EYE -> planEye(target, now);
            case STASIS -> planStasis(target, now);
            case TACHYON -> planRush(target, now);
        }
        publish();
        level.playSound(null, blockPosition(), ChronoSounds.CLOCK_TICK.get(), SoundSource.HOSTILE,
                1.0f, arena == GridBossArenas.Arena.TACHYON ? 1.45f : 0.8f);
    }

    private void planEye(ServerPlayer target, long now) {
        round++;
        // The target face is the wall the player stands on under grid gravity.
        Direction face = GridGravity.down(target);
        lookAtPoint(GridGravity.body(target));
        // Even rounds use the blue face, odd rounds amber.
        boolean blue = (round & 1) == 0;
        addEyeFace(face, now, blue);
        // Phase two adds a second face on the wall nearest the player's forward direction, which
        // can be the same face again.
        if (eyePhaseTwo()) {
            Vec3 off = GridMobSurfaces.forward(target, face);
            Direction second = Direction.getNearest(off.x, off.y, off.z);
            addEyeFace(second, now, blue);
        }
        mode(WINDUP, now + EYE_FACE_CHARGE_TICKS + 11L);
    }

    private void addEyeFace(Direction face, long now, boolean blue) {
        Vec3 point = eyeFace(face, 0.055);
        long at = now + EYE_FACE_CHARGE_TICKS;
        cues.add(new GridBossCue(GridBossCue.Shape.FACE, face, point, point,
                0f, now, at, at + 10L, blue));
    }

    private void beginBeam(ServerPlayer target, long now) {
        trackBeam(target, BEAM_CHARGE_TRACK_SPEED);
        EyeBeam.Line line = eyeBeam(position(), getXRot(), getYRot());
        contacted.clear();
        beamHitAfter.clear();
        // Bit 1 of round picks the colour: rounds 1 and 4 are blue, rounds 2 and 3 amber. Polarity
        // 1 marks blue and 2 marks amber.
        boolean blue = (round & 2) == 0;
        // Phase two charges in 12 ticks instead of 18. The beam then stays live for 180 ticks.
        long strike = now + (eyePhaseTwo() ? BEAM_CHARGE_TICKS - 6 : BEAM_CHARGE_TICKS);
        entityData.set(BEAM_POLARITY, blue ? 1 : 2);
        beam = new GridBossCue(GridBossCue.Shape.BEAM, Direction.DOWN, line.start(), line.end(),
                0.68f, now, strike, strike + BEAM_ACTIVE_TICKS, blue);
        publishBeamTrace(now);
        cues.add(beam);
        publish();
        // The windup lasts until the beam expires, so endWindup then finds `beam` set and moves on
        // to the blink.
        mode(WINDUP, beam.expiresAt());
    }

    private void trackBeam(ServerPlayer target, float maxStep) {
        // Aims from 2.75 blocks above the feet at the target's body. Mth.approachDegrees limits
        // each axis to maxStep degrees per call. A target on the eye point is skipped, because it
        // gives no direction.
        Vec3 eye = position().add(0.0, EyeBeam.PIVOT_HEIGHT, 0.0);
        Vec3 direction = GridGravity.body(target).subtract(eye);
        if (direction.lengthSqr() < 1.0e-6) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) Math.toDegrees(Math.atan2(-direction.y, direction.horizontalDistance()));
        setAim(Mth.approachDegrees(getYRot(), yaw, maxStep),
                Mth.approachDegrees(getXRot(), pitch, maxStep));
    }

    private void hitWithBeam(ServerLevel level, List<ServerPlayer> players,
                             GridBossCue current, long now) {
        if (now == current.strikesAt()) {
            level.playSound(null, blockPosition(), ChronoSounds.TEMPORAL_CRACK.get(),
                    SoundSource.HOSTILE, 1.2f, 1.2f);
        }
        EyeBeam.Line trace = beamTrace;
        // Every third tick after the strike, sparks spawn near the far end of a trace longer than
        // about 0.32 blocks.
        if ((now - current.strikesAt()) % 3L == 0L && trace.end().distanceToSqr(trace.start()) > 0.1) {
            Vec3 spark = trace.end().lerp(trace.start(), 0.04);
            level.sendParticles(current.followUp() ? AZURE_BEAM_DUST : AMBER_BEAM_DUST,
                    spark.x, spark.y, spark.z, 4, 0.35, 0.28, 0.35, 0.045);
        }
        for (ServerPlayer player : players) {
            UUID id = player.getUUID();
            if (now < beamHitAfter.getOrDefault(id, Long.MIN_VALUE)) continue;
            // A player is in the beam when their box, grown by the beam width, contains the start
            // or is crossed by the start–end segment.
            AABB target = player.getBoundingBox().inflate(current.width());
            if (!(target.contains(trace.start()) || target.clip(trace.start(), trace.end()).isPresent())) {
                continue;
            }
            // The cooldown is set before damage, so a failed imprint strike still waits 8 ticks
            // before the next try.
            beamHitAfter.put(id, now + BEAM_HIT_INTERVAL);
            // The first contact goes through EyeImprint.strike and counts only if that returns
            // true. Later contacts take plain beam damage.
            if (contacted.contains(id)) {
                player.hurt(beamDamage(), BEAM_DAMAGE);
            } else if (EyeImprint.strike(this, level, player, players,
                    current.followUp(), true, BEAM_DAMAGE)) {
                contacted.add(id);
            }
        }
    }

    private void clearGrates() {
        if (level() instanceof ServerLevel level) {
            for (BlockPos position : grates) {
                // Unloaded chunks and blocks that have since changed are skipped, but the tracked
                // set is always emptied.
                if (level.hasChunkAt(position)
                        && level.getBlockState(position).is(GridBlocks.EYE_GRATE.get())) {
                    level.removeBlock(position, false);
                }
            }
        }
        grates.clear();
    }

    private void planStasis(ServerPlayer target, long now) {
        // The field is placed on the floor under the target. It charges for 21 ticks and lasts
        // until tick 94.
        Vec3 feet = clampFloor(GridGravity.body(target), 0.8).add(0.0, 0.043, 0.0);
        cues.add(new GridBossCue(GridBossCue.Shape.FIELD, Direction.DOWN, feet, feet,
                3.15f, now, now + 21L, now + 94L, false));
        Vec3 origin = clampFloor(position(), 1.0).add(0.0, 0.045, 0.0);
        Vec3 aim = feet.subtract(origin).multiply(1.0, 0.0, 1.0);
        // When the target is almost on top of the boss, the sweep aims at the current seal
        // instead.
        Vec3 direction = (aim.lengthSqr() < 0.05 ? sealPosition().subtract(origin) : aim).normalize();
        lookAtPoint(GridGravity.body(target));
        long strike = now + 47L;
        cues.add(sweep(origin, direction, now, strike, false));
        // At or below 37% health, a second sweep at a right angle strikes 32 ticks after the
        // first.
        if (getHealth() / getMaxHealth() <= 0.37) {
            strike += 32L;
            cues.add(sweep(origin, direction.yRot((float) (Math.PI / 2.0)), now, strike, true));
        }
        // The windup ends one tick after the last sweep strikes, so endWindup sees the final
        // sealBroken value.
        mode(WINDUP, strike + 1L);
    }

    private GridBossCue sweep(Vec3 origin, Vec3 direction, long now, long strike, boolean followUp) {
        // The sweep reaches up to 24 blocks, cut off at the padded floor edge.
        Vec3 end = extendFloor(origin, direction, 24.0, 0.85).add(0.0, 0.045, 0.0);
        return new GridBossCue(GridBossCue.Shape.SWEEP, Direction.DOWN, origin, end,
                1.12f, now, strike, strike + 11L, followUp);
    }

    private void planRush(ServerPlayer target, long now) {
        Vec3 from = clampFloor(position(), 1.1);
        Vec3 targetPoint = clampFloor(GridGravity.body(target), 1.2);
        Vec3 direction = targetPoint.subtract(from);
        // A target closer than one block gets a fixed direction toward the room middle instead.
        if (direction.lengthSqr() < 1.0) {
            direction = roomMiddle().subtract(from).multiply(1.0, 0.0, 1.0).add(0.3, 0.0, 0.5);
        }
        Vec3 end = extendFloor(from, direction.normalize(), Math.max(4.2, direction.length() + 1.6), 1.1);
        // A dash shorter than about 1.58 blocks is turned around to head up to 5.5 blocks the
        // other way.
        if (from.distanceToSqr(end) < 2.5) {
            end = extendFloor(from, direction.normalize().scale(-1.0), 5.5, 1.1);
        }
        // The rush strikes 24 ticks after planning at or below 37% health, 29 otherwise. The cue
        // stays for 16 ticks after that.
        long strike = now + (getHealth() / getMaxHealth() <= 0.37 ? 24L : 29L);
        dash = new GridBossCue(GridBossCue.Shape.DASH, Direction.DOWN,
                from.add(0, 0.048, 0), end.add(0, 0.048, 0), 1.18f, now,
                strike, strike + 16L, false);
        cues.add(dash);
        lookAtPoint(end.add(0, getBbHeight() * 0.5, 0));
        mode(WINDUP, strike);
    }

    private Vec3 extendFloor(Vec3 origin, Vec3 direction, double desired, double padding) {
        // Floor limits come from clamping points 100 blocks away on each side. For example, origin
        // x 0, floor edge x 10, direction +x and desired 24 give a distance of 10.
        Vec3 floorFrom = clampFloor(origin.add(-100.0, 0.0, -100.0), padding);
        Vec3 floorTo = clampFloor(origin.add(100.0, 0.0, 100.0), padding);
        double distance = desired;
        if (Math.abs(direction.x) > 1.0e-6) {
            distance = Math.min(distance, ((direction.x > 0 ? floorTo.x : floorFrom.x) - origin.x) / direction.x);
        }
        if (Math.abs(direction.z) > 1.0e-6) {
            distance = Math.min(distance, ((direction.z > 0 ? floorTo.z : floorFrom.z) - origin.z) / direction.z);
        }
        // A negative distance becomes 0, and the result is clamped once more as a safeguard.
        return clampFloor(origin.add(direction.scale(Math.max(0.0, distance))), padding);
    }

    private void resolveCues(ServerLevel level, List<ServerPlayer> players, long now) {
        List<GridBossCue> fields = new ArrayList<>(2);
        for (GridBossCue cue : cues) {
            // A beam deals damage every tick while live. Other shapes fire once at their exact
            // strike tick, except FIELD and DASH: fields only build stasis, and dashes hit in
            // advanceRush.
            if (cue.shape() == GridBossCue.Shape.BEAM) {
                if (now >= cue.strikesAt() && now < cue.expiresAt()) {
                    hitWithBeam(level, players, cue, now);
                }
                continue;
            }
            if (cue.shape() == GridBossCue.Shape.FIELD
                    && now >= cue.strikesAt() && now < cue.expiresAt()) {
                fields.add(cue);
            }
            if (cue.strikesAt() == now
                    && cue.shape() != GridBossCue.Shape.FIELD
                    && cue.shape() != GridBossCue.Shape.DASH) {
                strike(level, players, cue);
            }
        }
        // Stasis runs every tick in its arena, even with no active field, so charge drains.
        if (arena == GridBossArenas.Arena.STASIS) tickStasis(players, fields, now);
        // Expired cues are removed, and clients are updated only when something was removed.
        if (cues.removeIf(cue -> now >= cue.expiresAt())) publish();
    }

    private void strike(ServerLevel level, List<ServerPlayer> players, GridBossCue cue) {
        // A sweep that reaches the seal breaks it, which endWindup later turns into an opening.
        if (cue.shape() == GridBossCue.Shape.SWEEP && cue.reaches(sealPosition())) {
            sealBroken = true;
            level.playSound(null, BlockPos.containing(sealPosition()), ChronoSounds.TEMPORAL_RELEASE.get(),
                    SoundSource.HOSTILE, 1.1f, 1.14f);
        }
        float damage = switch (cue.shape()) {
            case CHAIN -> 7.0f;
            case SWEEP -> 8.0f;
            case ECHO -> 5.0f;
            case FACE -> EYE_FACE_DAMAGE;
            default -> 0f;
        };
        for (ServerPlayer player : players) {
            if (cue.reaches(GridGravity.body(player))) {
                // Face cues hit through EyeImprint.strike. Other shapes deal plain mob-attack
                // damage to every player they reach.
                if (cue.shape() == GridBossCue.Shape.FACE) {
                    EyeImprint.strike(this, level, player, players,
                            cue.followUp(), false, damage);
                } else {
                    player.hurt(damageSources().mobAttack(this), damage);
                }
            }
        }
        level.playSound(null, blockPosition(), ChronoSounds.TEMPORAL_CRACK.get(),
                SoundSource.HOSTILE, 1.0f, 0.9f);
    }

    private void tickStasis(List<ServerPlayer> players, List<GridBossCue> fields, long now) {
        for (ServerPlayer player : players) {
            UUID id = player.getUUID();
            if (now < stasisImmunity.getOrDefault(id, 0L)) continue;
            Vec3 body = GridGravity.body(player);
            boolean active = fields.stream().anyMatch(field -> field.reaches(body));
            // Charge builds while inside a field and drains twice as fast outside
            int charge = Math.max(0, stasis.getOrDefault(id, 0) + (active ? 1 : -2));
            if (charge == 0) stasis.remove(id);
            else stasis.put(id, charge);
            // A progress message is shown at charge 16, 32 and 48.
            if (active && charge % 16 == 0) {
                player.displayClientMessage(Component.translatable(
                        "grid_boss.velnelia.stasis_charge", charge / 16), true);
            }
            // At 48 the player is stopped for 30 ticks and ignores fields for 64 ticks, and their
            // charge starts again from 0.
            if (charge >= 48) {
                stasis.remove(id);
                stasisImmunity.put(id, now + 64L);
                player.addEffect(new MobEffectInstance(ChronoMobEffectRegistry.TEMPORAL_STASIS, 30, 0));
            }
        }
        stasisImmunity.values().removeIf(expiry -> expiry <= now);
        // Charges of players who left are dropped, so coming back starts from zero.
        stasis.keySet().removeIf(id -> players.stream().noneMatch(player -> player.getUUID().equals(id)));
    }

    private void endWindup(ServerLevel level, List<ServerPlayer> players, long now) {
        ServerPlayer target = players.getFirst();
        // EYE runs face → beam → blink. STASIS opens for 88 ticks only if a sweep broke the seal.
        // TACHYON starts rushing with a fresh contact set.
        switch (arena) {
            case EYE -> {
                if (beam == null) beginBeam(target, now);
                else {
                    beam = null;
                    clearGrates();
                    mode(EYE_BLINK, now + EYE_BLINK_TICKS);
                    level.playSound(null, blockPosition(), ChronoSounds.CLOCK_TICK.get(),
                            SoundSource.HOSTILE, 1.25f, 1.45f);
                }
            }
            case STASIS -> {
                if (sealBroken) expose(level, now, 88);
                else mode(WAIT, now + 55L);
            }
            case TACHYON -> {
                contacted.clear();
                // The rush has no deadline; advanceRush ends it when the dash arrives.
                mode(RUSH, Long.MAX_VALUE);
                advanceRush(level, players, now);
            }
        }
    }

    private void startEyeDescent(ServerPlayer player, long now) {
        // The glide ends 3.25 blocks in from the face under the player, moved along that face
        // relative to the player.
        Direction face = GridGravity.down(player);
        Vec3 pupil = eyeFace(face, 3.25);
        Vec3 toward = GridGravity.body(player).subtract(roomMiddle());
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
        // Project the player's offset onto the face plane
        toward = toward.subtract(normal.scale(toward.dot(normal)));
        // The tangent points back toward the face centre from the player. If the player is within
        // a block of it, a fixed tangent across the face is used. The offset then moves 4.65
        // blocks that way.
        Direction tangent = toward.lengthSqr() < 1.0
                ? face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST
                : Direction.getNearest(-toward.x, -toward.y, -toward.z);
        toward = toward.relative(tangent, 4.65);
        // Each axis is clamped to wall−3.5, which is ±6 in the main eye room, to keep the eye away
        // from the edges.
        double safeDistance = eyeWall() - 3.5;
        toward = new Vec3(Math.clamp(toward.x, -safeDistance, safeDistance),
                Math.clamp(toward.y, -safeDistance, safeDistance),
                Math.clamp(toward.z, -safeDistance, safeDistance));
        startEyeGlide(pupil.add(toward), EYE_DESCENT, now, 26);
    }

    /**
     * Starts from the current box centre. The mode deadline doubles as the glide end, which
     * advanceEyeGlide divides by.
     */
    private void startEyeGlide(Vec3 end, int mode, long now, int ticks) {
        glideStart = getBoundingBox().getCenter();
        glideEnd = end;
        glideStartedAt = now;
        mode(mode, now + ticks);
    }

    private void advanceEyeGlide(ServerLevel level, ServerPlayer target, int mode, long now) {
        double progress = Math.clamp(
                (now - glideStartedAt) / (double) (next - glideStartedAt), 0.0, 1.0);
        // Smoothstep easing
        double eased = progress * progress * (3.0 - 2.0 * progress);
        placeCenter(glideStart.lerp(glideEnd, eased));
        trackBeam(target, 6f);
        if (now < next) return;
        // Reaching the pupil opens the eye for 80 ticks. The ascent returns to WAIT 20 ticks
        // later.
        if (mode == EYE_DESCENT) expose(level, now, EYE_OVERHEAT_TICKS);
        else mode(WAIT, now + 20L);
    }

    private void advanceRush(ServerLevel level, List<ServerPlayer> players, long now) {
        // A rush with no dash cue falls back to a full cycle reset.
        if (dash == null) {
            resetCycle(now);
            return;
        }
        Vec3 current = position();
        Vec3 target = clampFloor(dash.end(), 1.1);
        Vec3 step = target.subtract(current);
        double maximum = DASH_SPEED * DASH_SPEED;
        // Once the target is within DASH_SPEED, this step lands exactly on it instead of
        // overshooting.
        boolean finalStep = step.lengthSqr() <= maximum;
        Vec3 end = finalStep ? target : current.add(step.normalize().scale(DASH_SPEED));
        for (ServerPlayer player : players) {
            Vec3 body = GridGravity.body(player);
            Vec3 horizontal = new Vec3(body.x, current.y, body.z);
            // A player is hit when within 2.55 blocks vertically and within width+0.2 of this
            // tick's path. contacted limits this to one hit per rush.
            if (Math.abs(body.y - current.y) > 2.55
                    || GridBossCue.segmentDistance(horizontal, current, end) > dash.width() + 0.2) {
                continue;
            }
            if (contacted.add(player.getUUID())) {
                player.hurt(damageSources().mobAttack(this), 10.0f);
            }
        }
        setPos(end.x, end.y, end.z);
        if (!finalStep) return;
        Vec3 actual = dash.start();
        Vec3 slide = target.subtract(actual);
        // A dash longer than about 2.24 blocks leaves an ECHO trail that stops 1.7 short of the
        // end and strikes 30 ticks later.
        if (slide.lengthSqr() > 5.0) {
            Vec3 shortTarget = target.subtract(slide.normalize().scale(1.7))
                    .add(0.0, 0.049, 0.0);
            cues.add(new GridBossCue(GridBossCue.Shape.ECHO, Direction.DOWN, actual, shortTarget,
                    0.74f, now, now + 30L, now + 41L, true));
        }
        cues.remove(dash);
        dash = null;
        publish();
        // The boss opens for 72 ticks after 2 rushes, or 3 at or below 37% health. Otherwise it
        // plans again after 8 ticks.
        if (++rushes >= (getHealth() / getMaxHealth() <= 0.37 ? 3 : 2)) {
            expose(level, now, 72);
        } else {
            mode(WAIT, now + 8L);
        }
    }

    /**
     * Opens the boss until the duration runs out. resetAfterOpening runs when `next` is reached.
     */
    private void expose(ServerLevel level, long now, int duration) {
        mode(OPEN, now + duration);
        level.playSound(null, blockPosition(), ChronoSounds.TEMPORAL_RELEASE.get(),
                SoundSource.HOSTILE, 1.25f, 1.18f);
    }

    private void lookAtPoint(Vec3 target) {
        // Aims from the bounding-box centre, unlike trackBeam's fixed eye height.
        Vec3 eye = getBoundingBox().getCenter();
        Vec3 direction = target.subtract(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) Math.toDegrees(Math.atan2(-direction.y, direction.horizontalDistance()));
        setAim(yaw, pitch);
    }

    /**
     * Body and head are set to match the yaw, so the model never turns its body separately from
     * where the boss aims.
     */
    private void setAim(float yaw, float pitch) {
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        setXRot(pitch);
    }

    /**
     * Every mode change goes through here, so the synced MODE and the `next` deadline always
     * change together.
     */
    private void mode(int mode, long next) {
        entityData.set(MODE, mode);
        this.next = next;
    }

    private void publish() {
        ListTag list = new ListTag();
        for (GridBossCue cue : cues) list.add(cue.toTag());
        CompoundTag tag = new CompoundTag();
        tag.put("Cues", list);
        entityData.set(TELEGRAPHS, tag);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Each fight saves its own keys. ArenaRoom is written only for a moved arena. EYE bosses
        // get the ChainedEye marker, and nested eyes also save their room.
        if (primeval != null) {
            primeval.save(tag);
        }
        if (oracle != null) {
            oracle.save(tag);
        }
        if (arena != GridBossArenas.Arena.EYE && !roomCenter().equals(arena.center())) {
            tag.putLong("ArenaRoom", roomCenter().asLong());
        }
        if (arena == GridBossArenas.Arena.EYE) {
            tag.putBoolean("ChainedEye", true);
        }
        if (nestedEye()) {
            tag.putLong("InnerEye", roomCenter().asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (primeval != null) {
            // A PrimevalRoom key is applied before the fight loads, so the fight sees the right
            // room. A later ArenaRoom key still takes over.
            if (tag.contains("PrimevalRoom")) {
                entityData.set(ROOM_CENTER, BlockPos.of(tag.getLong("PrimevalRoom")));
            }
            primeval.load(tag);
        }
        if (oracle != null) {
            // Upgrade saves with the older, lower health and armour values
            if (getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 126.0) {
                float health = getHealth();
                getAttribute(Attributes.MAX_HEALTH).setBaseValue(600.0);
                getAttribute(Attributes.ARMOR).setBaseValue(20.0);
                setHealth(health * 600.0f / 126.0f);
            }
            oracle.load(tag);
        }
        if (arena != GridBossArenas.Arena.EYE && tag.contains("ArenaRoom")) {
            entityData.set(ROOM_CENTER, BlockPos.of(tag.getLong("ArenaRoom")));
        }
        if (arena == GridBossArenas.Arena.EYE && tag.contains("InnerEye")) {
            entityData.set(ROOM_CENTER, BlockPos.of(tag.getLong("InnerEye")));
        }
        // The EYE adjustment below runs only for tags that have Health but no ChainedEye marker.
        if (arena != GridBossArenas.Arena.EYE || tag.getBoolean("ChainedEye")
                || !tag.contains("Health")) {
            return;
        }
        // A base of 96 becomes 500 and an armour base of 0 becomes 15. Health at or below 96 is
        // then scaled by 500/96, so 48 becomes 250.
        if (getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 96.0) {
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
        }
        if (getAttribute(Attributes.ARMOR).getBaseValue() == 0.0) {
            getAttribute(Attributes.ARMOR).setBaseValue(15.0);
        }
        if (getMaxHealth() == 500.0f && tag.getFloat("Health") <= 96.0f) {
            setHealth(tag.getFloat("Health") * 500.0f / 96.0f);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // STASIS picks its mask pose by seal index 0–2 and keeps sand falling while alive. Other
        // arenas build their animation names from the arena id.
        if (arena == GridBossArenas.Arena.STASIS) {
            RawAnimation fall = RawAnimation.begin().thenLoop("animation.primeval_hourglass.sand_fall");
            RawAnimation still = RawAnimation.begin().thenLoop("animation.primeval_hourglass.sand_still");
            RawAnimation[] masks = {
                RawAnimation.begin().thenPlayAndHold("animation.primeval_hourglass.to_past"),
                RawAnimation.begin().thenPlayAndHold("animation.primeval_hourglass.to_future"),
                RawAnimation.begin().thenPlayAndHold("animation.primeval_hourglass.to_present")
            };
            controllers.add(new AnimationController<>(this, "masks", 0,
                    state -> state.setAndContinue(masks[seal()])));
            controllers.add(new AnimationController<>(this, "sand", 0,
                    state -> state.setAndContinue(isAlive() ? fall : still)));
            return;
        }
        String prefix = "animation." + arena.id() + ".";
        RawAnimation idle = RawAnimation.begin().thenLoop(prefix + "idle");
        RawAnimation windup = RawAnimation.begin().thenLoop(prefix + "windup");
        RawAnimation open = RawAnimation.begin().thenLoop(prefix + "open");
        RawAnimation rush = RawAnimation.begin().thenLoop(prefix + "rush");
        // The 2-tick transition smooths mode changes. Eye descent, ascent and blink fall back to
        // idle.
        controllers.add(new AnimationController<>(this, "combat", 2, state -> {
            RawAnimation animation = switch (entityData.get(MODE)) {
                case WINDUP -> windup;
                case OPEN -> open;
                case RUSH -> rush;
                default -> idle;
            };
            return state.setAndContinue(animation);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animations;
    }
}
