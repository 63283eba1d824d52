/*
 * Client handling of the attack key while the Watcher's rapier is in the main hand. startAttack is
 * refused until attack strength is full, and a full-strength miss is handled here by firing
 * NeoForge's click input and empty left-click hooks. continueAttack, which runs while the key is
 * held, calls startAttack again whenever strength is full, which repeats the thrust.
 * velnelia$canThrust gates both hooks.
 */
package com.velnelia.mixin;

import com.velnelia.client.RapierEffects;
import com.velnelia.item.WatcherRapierItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** With the Watcher's rapier held, attacks only start once fully charged, and holding the attack key
 * repeats the thrust. Not applied when Better Combat handles the rapier.
 */
@Mixin(Minecraft.class)
public abstract class RapierAttackInputMixin {
    @Shadow
    public LocalPlayer player;

    @Shadow
    public HitResult hitResult;

    @Shadow
    public MultiPlayerGameMode gameMode;

    @Shadow
    @Final
    public Options options;

    /**
     * The body never runs; calls reach the real startAttack, which passes through the hook below.
     */
    @Shadow
    private boolean startAttack() {
        throw new AssertionError();
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void velnelia$rapierAttack(CallbackInfoReturnable<Boolean> result) {
        if (!velnelia$canThrust()) {
            return;
        }
        // A scale below 1 means the cooldown hasn't finished, so the attack is refused with false.
        if (player.getAttackStrengthScale(0.5f) < 1.0f) {
            result.setReturnValue(false);
            return;
        }
        // Entity hits fall through to vanilla's attack; block hits never reach here because
        // canThrust rejects them.
        if (hitResult.getType() == HitResult.Type.MISS) {
            InputEvent.InteractionKeyMappingTriggered input =
                ClientHooks.onClickInput(0, options.keyAttack, InteractionHand.MAIN_HAND);
            if (!input.isCanceled()) {
                // Resetting the ticker makes a missed thrust use up the cooldown just as a hit
                // would.
                player.resetAttackStrengthTicker();
                CommonHooks.onEmptyLeftClick(player);
            }
            if (input.shouldSwingHand()) {
                player.swing(InteractionHand.MAIN_HAND);
            }
            result.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void velnelia$repeatThrust(boolean breakingBlock, CallbackInfo callback) {
        // breakingBlock is true while the key is held; otherwise vanilla continueAttack runs.
        if (!breakingBlock || !velnelia$canThrust()) {
            return;
        }
        // Stopping block destruction keeps a held key from mining.
        gameMode.stopDestroyBlock();
        if (player.getAttackStrengthScale(0.5f) >= 1.0f) {
            startAttack();
        }
        callback.cancel();
    }

    private boolean velnelia$canThrust() {
        // Every check must pass: a live, non-spectating Player not using an item or busy-handed, a
        // non-block hit result, the rapier in the main hand, and no Better Combat.
        return player != null && gameMode != null && hitResult != null
            && hitResult.getType() != HitResult.Type.BLOCK && player.isAlive()
            && !player.isSpectator() && !player.isUsingItem() && !player.isHandsBusy()
            && WatcherRapierItem.isHeld(player.getMainHandItem())
            && !RapierEffects.usesBetterCombat();
    }
}
