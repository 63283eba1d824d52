/*
 * Time sand marks blocks through TimeSandBlocks and, in an anvil, turns a single damageable item
 * into a fully repaired unbreakable one. Right-clicks reach useOn either normally or through the
 * interact event hook, which cancels the event for any non-PASS result. The anvil path builds its
 * output in anvilResult and reuses UnwrittenPageAnvils.applyCustomName, so the rename field
 * behaves as in a plain anvil.
 */
package com.velnelia.item;

import com.velnelia.registry.ChronoItemRegistry;
import com.velnelia.temporal.TimeSandBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class TimeSandItem extends Item {
    /**
     * Experience levels charged for the sand anvil recipe; UnwrittenPageAnvils charges the same
     * amount for its book recipe.
     */
    public static final int ANVIL_LEVEL_COST = 30;

    public TimeSandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Spectators, protected positions and blocks that TimeSandBlocks.canMark rejects all fall
        // through with PASS.
        if (player == null || player.isSpectator() || !level.mayInteract(player, pos) || !TimeSandBlocks.canMark(level, pos)) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // The server returns CONSUME even when mark reports false, only without the sound. The
        // held stack is never shrunk on this path, so marking does not use up sand.
        if (TimeSandBlocks.mark(server, pos)) {
            server.playSound(null, pos, SoundEvents.SAND_PLACE, SoundSource.BLOCKS, 0.85F, 0.8F);
        }
        return InteractionResult.CONSUME;
    }

    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getItemStack().getItem() instanceof TimeSandItem sand)) {
            return;
        }
        InteractionResult result = sand.useOn(new UseOnContext(
                event.getEntity(), event.getHand(), event.getHitVec()));
        if (result == InteractionResult.PASS) {
            return;
        }
        event.setCancellationResult(result);
        event.setCanceled(true);
    }

    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack result = anvilResult(event.getLeft(), event.getRight(), event.getName());
        if (result.isEmpty()) {
            return;
        }
        event.setOutput(result);
        // A material cost of 1 takes exactly one sand from the right slot, whatever the stack
        // size.
        event.setMaterialCost(1);
        event.setCost(ANVIL_LEVEL_COST);
    }

    static ItemStack anvilResult(ItemStack left, ItemStack right, String name) {
        // Only a lone damageable item with positive max durability on the left and time sand on
        // the right qualifies. Anything else gives EMPTY, which onAnvilUpdate treats as no recipe.
        if (left.isEmpty() || left.getCount() != 1 || !left.isDamageableItem()
                || left.getMaxDamage() <= 0 || !right.is(ChronoItemRegistry.TIME_SAND.get())) {
            return ItemStack.EMPTY;
        }
        // Working on a copy leaves the left input untouched. Damage 0 fully repairs the item, and
        // the output carries the SAND_UNBREAKABLE unit component alongside the vanilla UNBREAKABLE
        // one.
        ItemStack output = left.copy();
        output.setDamageValue(0);
        output.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
        output.set(ChronoItemRegistry.SAND_UNBREAKABLE.get(), Unit.INSTANCE);
        UnwrittenPageAnvils.applyCustomName(left, output, name);
        return output;
    }
}
