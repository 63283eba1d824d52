/*
 * Swaps the positions of a caster and one targeted living entity, then damages the target in
 * proportion to how far apart they were. Precast targeting and the cast each run the same two
 * filters: one checks eligibility, range and line of sight, the other checks that both bounding
 * boxes fit their new spots. At cast time, teleport events are posted for both parties. The swap
 * happens only if neither event is cancelled or redirected and neither entity moved in the
 * meantime. Effects and sound then mark both start points.
 */
package com.velnelia.spell;

import com.velnelia.entity.TimeParadoxEntity;
import com.velnelia.registry.ChronoEntityTypeRegistry;
import com.velnelia.registry.ChronoSchools;
import com.velnelia.registry.ChronoSounds;
import com.velnelia.temporal.SpellDeath;
import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.temporal.shift.ShiftMotion;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.joml.Vector3f;

/**
 * Yellow Shift — Legendary, single target, instant swap: caster and target
 * exchange positions.
 *
 * Both destinations must be clear, and an {@code EntityTeleportEvent} is posted
 * for each party; if either is cancelled or redirected, the swap does not
 * happen. The target takes damage scaled by the distance between the two.
 */
public final class YellowShiftSpell extends AbstractSpell {

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("velnelia", "yellow_shift");

    /** Base target-selection range in blocks. */
    private static final int BASE_RANGE = 20;

    /** Swap damage per block of distance between caster and target. */
    private static final float DAMAGE_PER_BLOCK = 1.5F;

    /**
     * Max level 1 means the spell level never changes the result; only spell power scales it,
     * through range.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(ChronoSchools.VELNELIA_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(35)
            .build();

    public YellowShiftSpell() {
        this.baseManaCost = 150;
        this.baseSpellPower = 30;
        this.castTime = 0;
    }

    // === Not craftable, not lootable ===

    @Override public boolean allowCrafting() { return false; }
    public boolean canBeCraftedBy(Player player) { return false; }
    public boolean allowLooting() { return false; }

    @Override
    public ResourceLocation getSpellResource() {
        return ID;
    }

    public DefaultConfig getDefaultConfig() {
        return config;
    }

    @Override
    public CastType getCastType() {
        return CastType.INSTANT;
    }

    public Vector3f getTargetingColor() {
        return new Vector3f(1.0F, 0.69F, 0.22F);
    }

    /**
     * Example: a total spell power of 1.5 gives 20 + 0.5 × 20 = 30 blocks, and any power at or
     * below 1 stays at 20.
     */
    public float range(LivingEntity caster) {
        // Grows by 20 blocks per point of spell power above 1.
        return BASE_RANGE + (float) Math.max(0.0, (ChronoSchools.totalSpellPower(caster) - 1.0) * 20.0);
    }

    /**
     * The damage line is range times 1.5, the most a swap at the very edge of range can deal; at
     * range 30 that is 45.
     */
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("spell.velnelia.yellow_shift.range", Utils.stringTruncation(range(caster), 1)),
                Component.translatable("spell.velnelia.yellow_shift.damage", Utils.stringTruncation(range(caster) * DAMAGE_PER_BLOCK, 1))
        );
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // The caster is tested alone first, so an ineligible caster fails before any target scan.
        if (!canSwap(entity)) {
            return false;
        }
        // Only targets that can be swapped with and whose exchange fits both destinations.
        return Utils.preCastTargetHelper(
                level, entity, playerMagicData, this, (int) Math.ceil(range(entity)), 0.15F, true,
                target -> canSwap(entity, target) && fitsDestinations(entity, target));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Re-check every precast condition: the target may have changed since.
        if (level instanceof ServerLevel serverLevel
                && playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData selection) {
            // Positions are captured before the events are posted, so any handler that moves
            // either entity is caught by the equality checks below.
            var target = selection.getTarget(serverLevel);
            if (target != null && canSwap(caster, target) && fitsDestinations(caster, target)) {
                var casterStart = caster.position();
                var targetStart = target.position();

                // Event handlers may cancel, redirect or move either party; swap only
                // if both teleports are allowed and nothing changed meanwhile.
                if (allowsTeleport(caster, targetStart) && allowsTeleport(target, casterStart)
                        && caster.position().equals(casterStart) && target.position().equals(targetStart)
                        && canSwap(caster, target) && fitsDestinations(caster, target)) {
                    // Each entity goes to the other's captured start, so the order of these two
                    // moves does not change where they end up.
                    move(caster, targetStart);
                    move(target, casterStart);

                    // Uses the starting positions, e.g. 12 blocks apart gives 18 damage.
                    float damage = (float) casterStart.distanceTo(targetStart) * DAMAGE_PER_BLOCK;
                    // The vector points from the target's old spot to the caster's old spot, the
                    // direction the target was carried.
                    SpellDeath.hit(SpellDeath.Kind.YELLOW, target, getDamageSource(caster, caster),
                            damage, casterStart.subtract(targetStart));

                    flash(serverLevel, casterStart);
                    flash(serverLevel, targetStart);
                }
            }
        }
        // Runs whether or not the swap happened, including when no target or a non-server level is
        // present.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }

    /**
     * Whether {@code entity} can take part in a positional exchange at all:
     * no fake players, must be able to phase, and not currently under Blue Shift.
     */
    private static boolean canSwap(LivingEntity entity) {
        return !(entity instanceof FakePlayer) && ShiftMotion.canPhase(entity) && !BlueShift.active(entity);
    }

    /**
     * Comparing squared distance avoids a square root; a range of 20 allows up to 400.
     */
    private boolean canSwap(LivingEntity caster, LivingEntity target) {
        float range = range(caster);
        return caster.level() == target.level() && canSwap(caster) && canSwap(target)
                && ShiftMotion.canHit(caster, target) && caster.distanceToSqr(target) <= range * range
                && caster.hasLineOfSight(target);
    }

    /**
     * Whether the completed exchange leaves both parties somewhere valid: each
     * box moved to the other's position, not overlapping each other, clear of
     * blocks, and not colliding with any other collidable entity.
     */
    private static boolean fitsDestinations(LivingEntity caster, LivingEntity target) {
        // Moving the caster's box by this offset lands it on the target's position; the negated
        // offset does the reverse for the target.
        var offset = target.position().subtract(caster.position());
        var casterBox = caster.getBoundingBox().move(offset);
        var targetBox = target.getBoundingBox().move(offset.scale(-1));
        // Catches entities of different sizes standing close enough that their exchanged boxes
        // would overlap each other.
        return !casterBox.intersects(targetBox)
                && ShiftMotion.clear(caster, casterBox) && ShiftMotion.clear(target, targetBox)
                && caster.level().getEntities(caster, casterBox, e -> e != target && e.canBeCollidedWith()).isEmpty()
                && target.level().getEntities(target, targetBox, e -> e != caster && e.canBeCollidedWith()).isEmpty();
    }

    private static boolean allowsTeleport(LivingEntity entity, Vec3 to) {
        // Posting only asks handlers; nothing moves here, and the actual move happens later in
        // move.
        var teleport = new EntityTeleportEvent(entity, to.x, to.y, to.z);
        // Coordinates are compared exactly, so any redirect by a handler, however small, blocks
        // the swap.
        return !NeoForge.EVENT_BUS.post(teleport).isCanceled()
                && teleport.getTargetX() == to.x && teleport.getTargetY() == to.y
                && teleport.getTargetZ() == to.z;
    }

    /** One half of the exchange: moves the entity and clears its motion and fall distance. */
    private static void move(LivingEntity entity, Vec3 to) {
        if (entity instanceof ServerPlayer player) {
            // Server players go through their connection so the client receives the new position,
            // with the current rotation kept.
            player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
        } else {
            entity.setPos(to);
        }
        entity.setDeltaMovement(Vec3.ZERO);
        entity.resetFallDistance();
        // Marking the entity makes the server resend its cleared motion to clients.
        entity.hurtMarked = true;
    }

    private static void flash(ServerLevel level, Vec3 at) {
        // If creation returns null, no marker is spawned, but the sound still plays.
        TimeParadoxEntity marker = ChronoEntityTypeRegistry.TIME_PARADOX.get().create(level);
        if (marker != null) {
            marker.setPos(at);
            marker.configureYellowShift();
            level.addFreshEntity(marker);
        }
        // Passing null as the player lets every nearby player hear it, the caster included.
        level.playSound(null, at.x, at.y, at.z, ChronoSounds.TEMPORAL_RELEASE.get(),
                SoundSource.PLAYERS, 0.7F, 1.1F);
    }
}
