/*
 * The sands of time that time anchors pour onto a player. Each anchor charging a player sets a
 * pressure level of 0 to 5; the highest level among the anchors is the player's sand stack count,
 * kept in a synced attachment so clients can show it. freeze puts the player in temporal stasis
 * behind a shell of sand with its own health: hits from chronomantic mobs wear the shell down, and
 * once it is spent the stasis shatters early. register must run on the mod bus so the attachment
 * exists, and onChronalMobDamage must be on the game bus (GridTravel.register adds it).
 */
package com.velnelia.temporal;

import com.velnelia.entity.ChronomalMob;
import com.velnelia.entity.GridEncounterMob;
import com.velnelia.registry.ChronoMobEffectRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class SandsOfTime {
    public static final int MAX_STACKS = 5;
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "velnelia");
    /**
     * Synced but not saved: pressure is rebuilt by the anchors on every charging tick.
     */
    private static final Supplier<AttachmentType<Integer>> STACKS = ATTACHMENTS.register(
            "sand_stacks", () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.VAR_INT).build());
    /**
     * Per player, the pressure level each charging anchor (by UUID) holds; anchors at 0 are
     * dropped.
     */
    private static final Map<ServerPlayer, Map<UUID, Integer>> PRESSURE = new WeakHashMap<>();
    /**
     * Health left in the sand shell of a player frozen by freeze.
     */
    private static final Map<ServerPlayer, Float> SHELLS = new WeakHashMap<>();

    private SandsOfTime() {
    }

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /**
     * Freezes the player in stasis for ticks behind a shell of the given health and returns how
     * many ticks the stasis now lasts; 0 when it could not be applied. A longer stasis already
     * running is kept and gets the new shell.
     */
    public static int freeze(ServerPlayer player, int ticks, float health) {
        if (!player.isAlive() || player.isSpectator() || ticks <= 0) {
            return 0;
        }
        player.addEffect(new MobEffectInstance(ChronoMobEffectRegistry.TEMPORAL_STASIS, ticks, 0));
        MobEffectInstance stasis = player.getEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS);
        if (stasis == null) return 0;
        SHELLS.put(player, health);
        return stasis.getDuration();
    }

    /** Records the anchor's pressure on the player, 0 to MAX_STACKS; 0 withdraws it. */
    public static void anchorPressure(GridEncounterMob anchor, ServerPlayer player, int level) {
        Map<UUID, Integer> anchors = PRESSURE.computeIfAbsent(player, ignored -> new HashMap<>());
        if (level <= 0) anchors.remove(anchor.getUUID());
        else anchors.put(anchor.getUUID(), Math.min(MAX_STACKS, level));
        showStacks(player, anchors);
    }

    public static void clearAnchorPressure(GridEncounterMob anchor, ServerPlayer player) {
        Map<UUID, Integer> anchors = PRESSURE.get(player);
        if (anchors == null || anchors.remove(anchor.getUUID()) == null) return;
        showStacks(player, anchors);
    }

    /** The entity's sand stacks as a fraction of MAX_STACKS, readable on either side. */
    public static float strength(Entity entity) {
        Integer stacks = entity.getExistingDataOrNull(STACKS);
        return stacks == null ? 0.0F : stacks / (float) MAX_STACKS;
    }

    /**
     * Damage from a chronomantic mob to a frozen player wears the sand shell down; the hit that
     * spends it ends the stasis. The damage itself goes through unchanged.
     */
    public static void onChronalMobDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !ChronomalMob.is(event.getSource().getEntity())) return;
        Float shell = SHELLS.get(player);
        if (shell == null) return;
        // A stasis that already ran out leaves a stale shell, which is dropped.
        if (!player.hasEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS)) {
            SHELLS.remove(player);
            return;
        }
        float left = shell - event.getAmount();
        if (left > 0.0F) {
            SHELLS.put(player, left);
            return;
        }
        SHELLS.remove(player);
        player.removeEffect(ChronoMobEffectRegistry.TEMPORAL_STASIS);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /** Writes the highest anchor pressure, only when it changed, so the attachment is not resent. */
    private static void showStacks(ServerPlayer player, Map<UUID, Integer> anchors) {
        int stacks = anchors.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        if (anchors.isEmpty()) PRESSURE.remove(player);
        Integer shown = player.getExistingDataOrNull(STACKS);
        if (shown == null ? stacks != 0 : shown != stacks) player.setData(STACKS, stacks);
    }
}
