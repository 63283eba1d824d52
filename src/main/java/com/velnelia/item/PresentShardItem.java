/*
 * Use resolves to pass, fail or success from two dimension checks and the server-side recall
 * result. On the client only the dimension checks run, and success is reported so the swing plays.
 */
package com.velnelia.item;

import com.velnelia.axis.AxisWorld;
import com.velnelia.branch.BranchSave;
import com.velnelia.tesseract.BranchTravel;
import com.velnelia.tesseract.GridSpace;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Recalls the player out of a branch dimension or the grid dimension, and is
 * consumed on a successful recall unless the player has infinite materials.
 * Elsewhere it does nothing.
 */
public final class PresentShardItem extends Item {
    public PresentShardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
            InteractionHand hand) {
        ItemStack shard = player.getItemInHand(hand);
        boolean axis = GridSpace.insideDimension(player);
        boolean branch = BranchSave.branchKey(level.dimension());
        if (!axis && !branch) return InteractionResultHolder.pass(shard);
        if (player instanceof ServerPlayer serverPlayer) {
            // When the level counts as a branch, branch recall is used even if the grid check also
            // holds. The grid portal recall runs only otherwise.
            boolean recalled = branch
                    ? BranchTravel.recall(serverPlayer)
                    : AxisWorld.recallToPortal(serverPlayer);
            // A failed recall returns fail and leaves the shard stack untouched.
            if (!recalled) return InteractionResultHolder.fail(shard);
            if (!serverPlayer.hasInfiniteMaterials()) shard.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(shard, level.isClientSide());
    }
}
