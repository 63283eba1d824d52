/*
 * Enforces the movement rules of the grid dimension and its boss arenas. `restricted` decides
 * which players are bound: non-creative, non-spectator players who either stand in the grid
 * dimension with grid gravity active or are in a stasis arena. The listeners installed by
 * `register` cancel teleports, movement spells, ender pearls and mounting for those players, and
 * `groundFlight` strips their flight and riding. Moves the mod makes itself go through `transfer`,
 * which marks the player in the shared `TRANSFERS` set for the length of the call so the teleport
 * listener lets the move through.
 */
package com.velnelia.tesseract;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class GridLimits {
    // Players currently being moved by the mod itself; their teleports are not blocked.
    private static final Set<ServerPlayer> TRANSFERS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Spell ids that the pre-cast listener cancels for restricted entities. Any spell not listed
     * here is allowed.
     */
    private static final Set<String> MOVEMENT_SPELLS = Set.of(
        "velnelia:backtrack", "velnelia:rewind", "velnelia:time_walk",
        "velnelia:schrodinger_box", "velnelia:blue_shift", "velnelia:yellow_shift",
        "irons_spellbooks:teleport", "irons_spellbooks:recall", "irons_spellbooks:blood_step",
        "irons_spellbooks:angel_wing", "irons_spellbooks:ascension"
    );

    private GridLimits() {}

    /**
     * Non-player entities fail the `instanceof` test, so they are never restricted. The
     * grid-dimension branch needs gravity to be active, but the stasis-arena branch does not.
     */
    private static boolean restricted(Entity entity) {
        return entity instanceof Player player && !player.isCreative() && !player.isSpectator()
            && (GridSpace.insideDimension(player) && GridGravity.active(player)
                || GridBossArenas.isolated(player.level()) == GridBossArenas.Arena.STASIS);
    }

    /**
     * A restricted player may still be teleported while they are inside `transfer`.
     */
    public static boolean blocksTeleport(ServerPlayer player) {
        return restricted(player) && !TRANSFERS.contains(player);
    }

    public static boolean allowsMovementMagic(Entity entity) {
        return !restricted(entity);
    }

    /**
     * `add` returns false when an outer `transfer` already marked the player, so only the
     * outermost call removes the mark. The `finally` block clears it even if `teleportTo` throws,
     * because a leftover mark would exempt the player from teleport blocking. The empty relative
     * set makes all coordinates absolute.
     */
    public static boolean transfer(ServerPlayer player, ServerLevel level, Vec3 position, float yaw, float pitch) {
        boolean outer = TRANSFERS.add(player);
        try {
            return player.teleportTo(level, position.x, position.y, position.z, Set.of(), yaw, pitch);
        } finally {
            if (outer) TRANSFERS.remove(player);
        }
    }

    /**
     * Does nothing for unrestricted players. `onUpdateAbilities` pushes the cleared flying flag to
     * the client. Elytra gliding and riding are ended separately.
     */
    static void groundFlight(ServerPlayer player) {
        if (!restricted(player)) return;
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        if (player.isFallFlying()) player.stopFallFlying();
        if (player.isPassenger()) player.stopRiding();
    }

    static void register(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, EntityTeleportEvent.class, event -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // In a tachyon arena, a non-creative, non-spectator player who is not mid-transfer may
            // only teleport to a target inside the `ForthcomingArena` region around their current
            // block. Any target outside that region is cancelled.
            boolean outsideOracle = GridBossArenas.isolated(player.level()) == GridBossArenas.Arena.TACHYON
                && !player.isCreative() && !player.isSpectator()
                && !TRANSFERS.contains(player)
                && !ForthcomingArena.at(player.blockPosition())
                    .contains(new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ()));
            if (blocksTeleport(player) || outsideOracle) {
                event.setCanceled(true);
            }
        });
        // Clears the portal and travel movement samples of a player teleporting within the grid
        // dimension. It runs at lowest priority, so every higher-priority listener has already
        // handled the event.
        bus.addListener(EventPriority.LOWEST, EntityTeleportEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player && GridSpace.insideDimension(player)) {
                GridPortalTravel.resetMovementSample(player);
                GridTravel.resetMovementSample(player);
            }
        });
        bus.addListener(EventPriority.HIGHEST, SpellPreCastEvent.class, event -> {
            if (restricted(event.getEntity()) && MOVEMENT_SPELLS.contains(event.getSpellId())) {
                event.setCanceled(true);
            }
        });
        // Right-clicking a pearl at a block fires the block variant instead of this one, so both
        // events are cancelled.
        bus.addListener(PlayerInteractEvent.RightClickItem.class, event -> {
            if (event.getItemStack().is(Items.ENDER_PEARL) && restricted(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(PlayerInteractEvent.RightClickBlock.class, event -> {
            if (event.getItemStack().is(Items.ENDER_PEARL) && restricted(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        // Catches pearls that enter a sealed level some other way. The whole grid dimension counts
        // as sealed whether or not gravity is active, and a pearl with no player owner is
        // cancelled as well.
        bus.addListener(EntityJoinLevelEvent.class, event -> {
            boolean sealed = event.getLevel().dimension().equals(GridSpace.DIMENSION)
                || GridBossArenas.isolated(event.getLevel()) == GridBossArenas.Arena.STASIS;
            if (sealed && event.getEntity() instanceof ThrownEnderpearl pearl
                && !(pearl.getOwner() instanceof Player player && player.isCreative())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EntityMountEvent.class, event -> {
            // Only mounting is cancelled; dismounting is still allowed.
            if (event.isMounting() && restricted(event.getEntityMounting())) event.setCanceled(true);
        });
    }
}
