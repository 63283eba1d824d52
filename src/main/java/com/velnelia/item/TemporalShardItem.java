/*
 * Applies a time-rate shard to a clicked block or to a right-clicked mob or player. It hands the
 * stored rate to ChronalRates and consumes one shard when the mark succeeds. Block use always goes
 * through useOn, either directly or through the interactBlock event hook, which rebuilds the use
 * context and cancels the event unless the result is PASS. Entity use is handled entirely in
 * interact. Server-side changes happen only after the target passes every check, and feedback then
 * plays a chime, adding particles only for rates above 1.0.
 */
package com.velnelia.item;

import com.velnelia.temporal.ChronalRates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3f;

public final class TemporalShardItem extends Item {
    /**
     * Rate passed to ChronalRates for every target this shard marks; it also decides which
     * feedback style is played.
     */
    private final double rate;

    public TemporalShardItem(Properties properties, double rate) {
        super(properties);
        this.rate = rate;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // A missing player, a position the player may not change, or an air block yields PASS, so
        // other handlers and normal item use can still run.
        if (player == null || !level.mayInteract(player, pos) || level.isEmptyBlock(pos)) {
            return InteractionResult.PASS;
        }
        // The client reports SUCCESS without touching any state so the hand swings; only the
        // server marks the block.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // When ChronalRates declines the block, FAIL is returned before the stack shrinks, so no
        // shard is spent.
        if (!ChronalRates.markBlock(server, pos, rate)) {
            return InteractionResult.FAIL;
        }
        context.getItemInHand().shrink(1);
        feedback(server, Vec3.atCenterOf(pos));
        return InteractionResult.CONSUME;
    }

    public static void interactBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getItemStack().getItem() instanceof TemporalShardItem shard)) {
            return;
        }
        UseOnContext context = new UseOnContext(
                event.getEntity(), event.getHand(), event.getHitVec());
        InteractionResult result = shard.useOn(context);
        // PASS leaves the event alone; any other result cancels it so the block's own interaction
        // does not also run.
        if (result == InteractionResult.PASS) {
            return;
        }
        event.setCancellationResult(result);
        event.setCanceled(true);
    }

    public static void interact(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof TemporalShardItem shard)
                || !(target instanceof Mob || target instanceof Player)
                || !target.isAlive()
                || target.isSpectator()
                || ChronalRates.boss(target)) {
            return;
        }
        // On the client this branch is skipped and the event is still cancelled with a client-side
        // success. On the server, a refused mark returns early, leaving the event uncancelled and
        // the shard unspent.
        if (target.level() instanceof ServerLevel server) {
            if (!ChronalRates.markEntity(target, shard.rate, target instanceof Player)) {
                return;
            }
            stack.shrink(1);
            shard.feedback(server, target.getBoundingBox().getCenter());
        }
        event.setCancellationResult(InteractionResult.sidedSuccess(target.level().isClientSide));
        event.setCanceled(true);
    }

    private void feedback(ServerLevel level, Vec3 pos) {
        // Only rates above 1.0 get the blue dust burst: 14 particles spread by 0.25, 0.30 and 0.25
        // around the centre.
        if (rate > 1.0D) {
            Vector3f color = new Vector3f(0.18F, 0.62F, 1.0F);
            level.sendParticles(new DustParticleOptions(color, 1.0F),
                    pos.x,
                    pos.y,
                    pos.z,
                    14,
                    0.25D,
                    0.30D,
                    0.25D,
                    0.04D);
        }
        // A null player sends the chime to everyone nearby, the user included; the pitch is 1.55
        // above rate 1.0 and 0.75 otherwise.
        level.playSound(null,
                pos.x,
                pos.y,
                pos.z,
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS,
                0.65F,
                rate > 1.0D ? 1.55F : 0.75F);
    }
}
