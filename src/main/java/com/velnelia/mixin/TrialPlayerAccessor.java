/*
 * Exposes a read-only getter for a server player's private spawn invulnerability timer.
 */
package com.velnelia.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayer.class)
public interface TrialPlayerAccessor {
    @Accessor("spawnInvulnerableTime")
    int velnelia$getSpawnInvulnerableTime();
}
