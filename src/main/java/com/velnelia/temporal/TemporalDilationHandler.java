/*
 * Drives time rates on the server. A living non-player entity's rate is its chronal rate times
 * its imprint rate times the dilation fields around it, zero during a global time stop unless the
 * entity is exempt, and one for bosses and entities outside time. Each tick the rate is added to
 * a carried fraction: a whole part of 0 skips the tick, and every whole tick beyond the first runs
 * right after the normal one. Players are not ticked more or less often; their rate, from
 * TemporalPlayerRate times the chronal and imprint rates, goes to their movement instead.
 * register must add the three listeners to the game bus.
 */
package com.velnelia.temporal;

import com.velnelia.entity.EyeImprint;
import com.velnelia.entity.TimeDilationFieldEntity;
import com.velnelia.temporal.worldstop.GlobalTimeStopManager;
import com.velnelia.temporal.worldstop.WorldStopExempt;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class TemporalDilationHandler {
    /**
     * Fields are searched this far around an entity's box; no field is wider than 8.5 blocks.
     */
    private static final double FIELD_REACH = 9.0;
    /**
     * The fraction of a tick carried over per entity; an entity at rate 1 with nothing carried
     * has no entry.
     */
    private static final Map<Entity, Double> CARRY = new WeakHashMap<>();
    /**
     * Extra ticks owed after the normal tick of this server tick.
     */
    private static final Map<Entity, Integer> EXTRA = new WeakHashMap<>();

    private TemporalDilationHandler() {
    }

    public static void register(IEventBus events) {
        // Lowest priority: other listeners still do their once-a-server-tick work (a cage holding
        // the entity, for example) and only the entity's own tick is skipped.
        events.addListener(EventPriority.LOWEST, EntityTickEvent.Pre.class, TemporalDilationHandler::before);
        events.addListener(EntityTickEvent.Post.class, TemporalDilationHandler::after);
        events.addListener(PlayerTickEvent.Post.class, TemporalDilationHandler::player);
    }

    /** Forgets the entity's carried fraction, so a new rate starts from a whole tick. */
    public static void reset(Entity entity) {
        CARRY.remove(entity);
        EXTRA.remove(entity);
    }

    /**
     * The rate of the dilation fields reaching the entity. Like cores, the strongest accelerating
     * and the strongest slowing field each count once: one of each gives CORE_FAST * CORE_SLOW.
     */
    public static double resolveRate(Level level, Entity entity) {
        AABB box = entity.getBoundingBox();
        double fast = 1.0, slow = 1.0;
        for (TimeDilationFieldEntity field : level.getEntitiesOfClass(TimeDilationFieldEntity.class,
                box.inflate(FIELD_REACH), field -> field.isAlive() && field.intersects(box))) {
            if (field.isAccelerating()) fast = ChronalRates.CORE_FAST;
            else slow = ChronalRates.CORE_SLOW;
        }
        return fast * slow;
    }

    private static double rate(ServerLevel level, LivingEntity entity) {
        boolean exempt = entity instanceof WorldStopExempt;
        if (exempt && ((WorldStopExempt) entity).isOutsideTime()) return 1.0;
        if (GlobalTimeStopManager.isActive() && !exempt) return 0.0;
        if (ChronalRates.boss(entity)) return 1.0;
        return ChronalRates.entityRate(level, entity) * EyeImprint.rate(entity) * resolveRate(level, entity);
    }

    private static void before(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity living) || entity instanceof Player
                || !(entity.level() instanceof ServerLevel level)) return;
        double rate = rate(level, living);
        Double carried = CARRY.get(entity);
        // The common case, normal rate and nothing carried, costs only the lookups.
        if (rate == 1.0 && carried == null) return;
        // For example rate 0.25 runs one tick in four, and rate 2.5 runs two and three ticks in
        // turn.
        double total = (carried == null ? 0.0 : carried) + rate;
        int ticks = (int) total;
        if (rate == 1.0) CARRY.remove(entity);
        else CARRY.put(entity, total - ticks);
        if (ticks == 0) event.setCanceled(true);
        else if (ticks > 1) EXTRA.put(entity, ticks - 1);
    }

    private static void after(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        Integer extra = EXTRA.remove(entity);
        if (extra == null) return;
        // The level advances tickCount before each normal tick, so the extra ticks do the same.
        for (int i = 0; i < extra && !entity.isRemoved(); i++) {
            entity.tickCount++;
            entity.tick();
        }
    }

    private static void player(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        double rate = TemporalPlayerRate.server(player) * ChronalRates.entityRate(player.level(), player)
                * EyeImprint.rate(player);
        TemporalDilationPlayerMovement.apply(player, Math.min(TemporalPlayerRate.MAX_RATE, rate));
    }
}
