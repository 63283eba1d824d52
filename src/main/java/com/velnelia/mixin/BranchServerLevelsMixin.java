/*
 * When MinecraftServer.getLevel finds no level for a key that BranchSave marks as a branch, this
 * looks up the saved branch entry. It then opens that level through BranchWorlds on demand and
 * returns it instead of null.
 */
package com.velnelia.mixin;

import com.velnelia.branch.BranchSave;
import com.velnelia.branch.BranchWorlds;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class BranchServerLevelsMixin {
    @Inject(method = "getLevel", at = @At("RETURN"), cancellable = true)
    private void velnelia$restoreBranch(ResourceKey<Level> key, CallbackInfoReturnable<ServerLevel> callback) {
        // Already-loaded levels and non-branch keys return untouched.
        if (callback.getReturnValue() != null || !BranchSave.branchKey(key)) return;
        MinecraftServer server = (MinecraftServer) (Object) this;
        // Off the server thread, or before the overworld exists, the call keeps its null result.
        if (!server.isSameThread() || server.overworld() == null) return;
        BranchSave.Entry entry = BranchSave.of(server).get(key);
        if (entry != null) {
            callback.setReturnValue(BranchWorlds.open(server, entry));
        }
    }
}
