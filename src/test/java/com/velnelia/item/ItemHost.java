/*
 * What the item tests share: their own joined players and the game's right click on a block.
 */
package com.velnelia.item;

import com.mojang.authlib.GameProfile;
import com.velnelia.StandInStart;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

final class ItemHost {
    static final StandInStart START = StandInStart.shared();

    private ItemHost() {
    }

    /** Joins a new player at pos in level, holding held in the main hand. */
    static ServerPlayer join(String name, ServerLevel level, Vec3 pos, ItemStack held) {
        ServerPlayer player = new ServerPlayer(START.server, level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.connection = new ServerGamePacketListenerImpl(new Connection(), player);
        player.setPos(pos);
        START.server.getPlayerList().placeNewPlayer(player);
        player.setItemSlot(EquipmentSlot.MAINHAND, held);
        return player;
    }

    static void leave(ServerPlayer player) {
        START.server.getPlayerList().remove(player);
    }

    /** The right click on the top face of a block, as the game posts it. */
    static PlayerInteractEvent.RightClickBlock click(ServerPlayer player, BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)));
    }
}
