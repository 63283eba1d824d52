/*
 * Exposes MinecraftServer's private storageSource, its level save access, to code that casts the
 * server to this interface.
 */
package com.velnelia.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface BranchStorageAccessor {
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess velnelia$storage();
}
