/*
 * Keeps the server's clientIsFloating flag, which vanilla's move handling uses to detect flying,
 * consistent with grid gravity. Bounds are refreshed as soon as a move packet is on the server
 * thread, and once the known movement is recorded, motion along the grid's down direction counts
 * as falling outside the grid dimension. At the head of every tick, Blue Shift or a surface within
 * 0.15 blocks along her down direction clears the flag.
 */
package com.velnelia.mixin;

import com.velnelia.temporal.shift.BlueShift;
import com.velnelia.tesseract.GridGravity;
import com.velnelia.tesseract.GridSpace;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class GridSupportMixin {
    /**
     * The handler's own Player, read by all three hooks.
     */
    @Shadow
    public ServerPlayer player;

    /**
     * Writes to this shadowed field change what vanilla's floating check sees.
     */
    @Shadow
    private boolean clientIsFloating;

    /** Refreshes the grid Player's bounds before the move packet is processed. */
    @Inject(method = "handleMovePlayer",
        at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V"))
    private void velnelia$refreshMoveBounds(ServerboundMovePlayerPacket packet, CallbackInfo ignored) {
        if (GridGravity.active(player)) {
            // Running right after the thread hop means the refreshed box is in place before
            // vanilla's collision checks for the packet.
            GridGravity.refreshBounds(player);
        }
    }

    /** Vanilla only recognizes falling along negative Y; outside the grid dimension, motion along the
     * grid's down direction also counts as falling.
     */
    @Inject(method = "handleMovePlayer",
        at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/server/level/ServerPlayer;setKnownMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void velnelia$recognizeCharmFall(ServerboundMovePlayerPacket packet, CallbackInfo ignored) {
        if (!clientIsFloating || !GridGravity.active(player) || GridSpace.insideDimension(player)) {
            return;
        }
        Vec3 fall = Vec3.atLowerCornerOf(GridGravity.down(player).getNormal());
        // The threshold is 1/32 block per tick along down; with down east and known movement
        // (0.05, 0, 0) the dot is 0.05, so the flag clears.
        if (player.getKnownMovement().dot(fall) > 1.0 / 32.0) {
            clientIsFloating = false;
        }
    }

    /** Clears the floating flag while Blue Shift is active or while a grid Player rests on a surface
     * along her own down direction.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void velnelia$checkLocalFloor(CallbackInfo ignored) {
        // Blue Shift clears the flag even without grid gravity.
        if (BlueShift.active(player)) {
            clientIsFloating = false;
        }
        if (!clientIsFloating || !GridGravity.active(player)) {
            return;
        }
        Vec3 gravity = Vec3.atLowerCornerOf(GridGravity.down(player).getNormal());
        // The box is nudged 0.15 along down; any collision there means she is resting on that
        // face.
        AABB below = player.getBoundingBox().move(gravity.scale(0.15));
        if (!player.level().noCollision(player, below)) {
            clientIsFloating = false;
        }
    }
}
