/*
 * Stops players from breaking blocks in grid rooms that still hold a living sentinel. It also
 * stops non-creative players from starting to mine protected eye-room glass. Both listeners run at
 * high priority. When they cancel, shieldHit shows a spark burst on the struck face and resends
 * the real block state, so the client does not show the block as broken.
 */
package com.velnelia.tesseract;

import com.velnelia.entity.GridEncounterMob;
import com.velnelia.registry.ChronoParticleRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

final class GridSentinelProtection {
    private GridSentinelProtection() {
    }

    static void register(IEventBus bus) {
        bus.addListener(EventPriority.HIGH, PlayerInteractEvent.LeftClickBlock.class, event -> {
            // Only the start of a swing is checked. The sentinel guard applies to every player,
            // while the glass guard exempts creative players.
            if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                    || !(event.getEntity() instanceof ServerPlayer player)
                    || (!guarded(player.serverLevel(), event.getPos())
                    && (player.isCreative()
                    || !GridEyeRooms.protectedGlass(player.serverLevel(), event.getPos())))) return;
            event.setCanceled(true);
            shieldHit(player, event.getPos(), event.getFace());
        });
        // Break events are checked only against the sentinel guard, so glass is protected only at
        // the left-click stage.
        bus.addListener(EventPriority.HIGH, BlockEvent.BreakEvent.class, event -> {
            if (!(event.getPlayer() instanceof ServerPlayer player)
                    || !guarded(player.serverLevel(), event.getPos())) return;
            event.setCanceled(true);
            shieldHit(player, event.getPos(), null);
        });
    }

    /**
     * Returns false for other dimensions and for air.
     */
    private static boolean guarded(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(GridSpace.DIMENSION) || level.isEmptyBlock(pos)) return false;
        BlockPos node = GridSpace.center(pos);
        // Requires a mob room at the node, a position inside its mob surfaces, and at least one
        // living sentinel among its residents.
        return GridEncounterSpawns.hasMobRoom(level, node)
                && GridMobSurfaces.inside(node, Vec3.atCenterOf(pos))
                && GridEncounterSpawns.livingResidents(level, node).stream()
                .anyMatch(mob -> mob instanceof GridEncounterMob guard
                        && guard.kind() == GridEncounterMob.Kind.SENTINEL);
    }

    private static void shieldHit(ServerPlayer player, BlockPos pos, Direction face) {
        ServerLevel level = player.serverLevel();
        Vec3 center = Vec3.atCenterOf(pos);
        // Break events supply no face, so the face is taken from the nearest axis direction
        // pointing toward the player's eyes.
        if (face == null) {
            Vec3 towardPlayer = player.getEyePosition().subtract(center);
            face = Direction.getNearest(towardPlayer.x, towardPlayer.y, towardPlayer.z);
        }
        // An offset of 0.53 places the sparks just outside the block face, which sits at 0.5.
        Vec3 spark = center.relative(face, 0.53D);
        // The spread is 0.018 along the face's axis and 0.19 across it, so the burst forms a thin
        // sheet on the face.
        level.sendParticles(ChronoParticleRegistry.TEMPORAL_SPARK.get(), spark.x, spark.y, spark.z,
                10, face.getAxis() == Direction.Axis.X ? 0.018D : 0.19D,
                face.getAxis() == Direction.Axis.Y ? 0.018D : 0.19D,
                face.getAxis() == Direction.Axis.Z ? 0.018D : 0.19D, 0.055D);
        player.connection.send(new ClientboundBlockUpdatePacket(level, pos));
    }
}
